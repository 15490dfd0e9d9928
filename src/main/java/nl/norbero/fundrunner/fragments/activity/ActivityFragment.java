/*
 * Shows the live stats of a running activity together with the sponsor campaign it earns money
 * for. Time and distance are bound one way to the shared ActivityViewModel, while campaign prices
 * and logos are filled once from the registration summary in the app's run data. On every timer
 * tick a listener recomputes the money earned so far from the per kilometre price, the distance
 * and the maximum. It shows that amount as text and as a fraction of the maximum in the circular
 * bar. The listener is added in onCreateView and removed in onDestroyView, so only the current
 * view receives ticks.
 */
package nl.norbero.fundrunner.fragments.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bindroid.BindingMode;
import com.bindroid.ui.UiBinder;
import com.squareup.picasso.Picasso;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;

import nl.norbero.fundrunner.FundrunnerApp;
import nl.norbero.fundrunner.R;
import nl.norbero.fundrunner.plugin.activities.FundrunnerWizardActivity;
import nl.jalnedex.bindroid.commands.CommandListener;
import nl.jalnedex.core.ui.converters.DistanceConverter;
import nl.jalnedex.core.ui.converters.TimeConverter;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.sybelix.common.api.models.fundrunner.CampagnesModel;
import nl.sybelix.common.api.models.fundrunner.FundrunnerSummary;
import nl.sybelix.common.api.models.fundrunner.GoedeDoelenModel;
import nl.sybelix.common.util.FundsCalculator;
import nl.sybelix.common.util.MoneyFormatter;

public class ActivityFragment extends Fragment {

  private FundrunnerApp mApp;
  private Context       mContext;
  private CommandListener mTickListener;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // mApp must be set here, before onCreateView reads the run data through it.
    mApp = ((FundrunnerApp) activity.getApplication());
    mContext = activity.getApplicationContext();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View v = inflater.inflate(R.layout.fragment_activity, container, false);

    final HoloCircularProgressBar progressBar = v.findViewById(R.id.circular_progress_bar);
    final ActivityViewModel viewModel = ActivityViewModel.getInstance();
    // ONE_WAY means view model changes update the text views, but edits in the views never flow
    // back; the converters format the raw running time and meters.
    UiBinder.bind(v, R.id.fundrunner_activity_time, "Text", viewModel.mDataViewModel, "RunningTime", BindingMode.ONE_WAY, new TimeConverter());
    UiBinder.bind(v, R.id.fundrunner_activity_distance, "Text", viewModel.mDataViewModel, "NonFormattedDistanceInMeters", BindingMode.ONE_WAY, new DistanceConverter());
    ImageView logoSponsor = v.findViewById(R.id.activity_logo_sponsor);
    ImageView logoGoedDoel = v.findViewById(R.id.activity_logo_goed_doel);
    ImageView logoActiviteit = v.findViewById(R.id.fundrunner_activity_logo);
    // Read once per view. The null checks here and in the tick listener use this captured value,
    // while the prices are read again from the run data each time.
    final FundrunnerSummary fundrunnerSummary = mApp.getRunData().getInschrijving().FundrunnerSummary;
    if (fundrunnerSummary != null && fundrunnerSummary.campagneSummary != null) {
      ((TextView) v.findViewById(R.id.campagne_max_bedrag)).setText(MoneyFormatter.getFormattedEuro(mApp.getRunData().getInschrijving().FundrunnerSummary.campagneSummary.MaxPrijs));
      ((TextView) v.findViewById(R.id.campagne_km_prijs)).setText(MoneyFormatter.getFormattedEuro(mApp.getRunData().getInschrijving().FundrunnerSummary.campagneSummary.KilometerPrijs));
      // The activity logo is a local resource, looked up by the wizard from the activity id.
      Picasso.with(mContext).load(FundrunnerWizardActivity.getResourceId(fundrunnerSummary.activiteitSummary.Id)).fit().centerInside().into(logoActiviteit);
      CampagnesModel.CampagneSummary campagne = fundrunnerSummary.campagneSummary;
      GoedeDoelenModel.GoedDoelSummary goedDoel = fundrunnerSummary.goedDoelSummary;
      // Each logo loads only for a non-empty URL; otherwise the image view keeps whatever the
      // layout gives it.
      if (campagne.LogoUrl != null && !campagne.LogoUrl.isEmpty()) {
        Picasso.with(mContext).load(campagne.LogoUrl).fit().centerInside().into(logoSponsor);
      }
      if (goedDoel.LogoUrl != null && !goedDoel.LogoUrl.isEmpty()) {
        Picasso.with(mContext).load(goedDoel.LogoUrl).fit().centerInside().into(logoGoedDoel);
      }
    }
    mTickListener = new CommandListener() {
      @Override
      public void onAfterInvoke() {
        if (fundrunnerSummary == null || fundrunnerSummary.campagneSummary == null) {
          return;
        }
        ((TextView) v.findViewById(R.id.lbl_in_circle_yield)).setText(MoneyFormatter.getFormattedEuro(
            FundsCalculator.getFundrunnerYield(mApp.getRunData().getInschrijving().FundrunnerSummary.campagneSummary.KilometerPrijs,
                mApp.getRunData().getDistance(), mApp.getRunData().getInschrijving().FundrunnerSummary.campagneSummary.MaxPrijs)));
        final double maxPrijs = mApp.getRunData().getInschrijving().FundrunnerSummary.campagneSummary.MaxPrijs;
        // The same yield as the text above, now as a share of the maximum: a yield of 7.50 against
        // a maximum of 10.00 gives 0.75, three quarters of the circle.
        final double yield = FundsCalculator.getFundrunnerYield(
            mApp.getRunData().getInschrijving().FundrunnerSummary.campagneSummary.KilometerPrijs,
            mApp.getRunData().getDistance(), maxPrijs);
        final float yieldFraction = (float) (yield / maxPrijs);
        // The marker follows the same fraction, so the bar and the marker stay at one position.
        progressBar.setProgress(yieldFraction);
        progressBar.setMarkerProgress(yieldFraction);
      }
    };
    viewModel.getTimerTickCommand().addCommandListener(mTickListener);
    return v;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The view model outlives this view; the listener goes with the view and comes with the next.
    ActivityViewModel.getInstance().getTimerTickCommand().removeCommandListener(mTickListener);
  }
}
