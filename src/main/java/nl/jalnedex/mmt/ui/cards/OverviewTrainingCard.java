package nl.jalnedex.mmt.ui.cards;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybelix.trainingplans.activities.TrainingPlanActivity;
import com.sybelix.trainingplans.api.TrainingServiceApi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.activities.WorkoutActivity;
import nl.jalnedex.mmt.interfaces.LoadTile;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.SchemaDetailsModel;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;
import nl.sybelix.common.util.DateUtil;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

/**
 * Training-plan tile. It first asks whether the user has a plan, then loads the registrations and
 * shows the first one whose date passes DateUtil.isTodayOrLater. With no plan or no such
 * registration, it shows buttons to start a plan or a run.
 */
public class OverviewTrainingCard extends FrameLayout implements LoadTile {
    private BaseActivity mActivity;
    private LinearLayout mHasWorkoutLayout;
    private LinearLayout mHasNoWorkoutLayout;
    private LinearLayout mProgressLayout;
    private TextView lblDateDayName;
    private TextView lblDateDayNumber;
    private TextView lblDescription;
    private MmtApplication mApp;
    /**
     * One field holds whichever request is current. loadTrainingen overwrites it, so detach
     * cancels the latest call.
     */
    private Call currentCall;
    /** List with inschrijvingen. This is used to show the information about
     * the current workout */
    private List<StatistiekenVoorGebruikerModel.InschrijvingSamenvatting> mInschrijvingen;

    public OverviewTrainingCard(Context context) {
        super(context);
        setup();
    }

    public OverviewTrainingCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewTrainingCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        View view = inflate(getContext(), R.layout.tile_training_plan, this);
        mHasWorkoutLayout = view.findViewById(R.id.tile_training_plan_has_workout_layout);
        mHasNoWorkoutLayout = view.findViewById(R.id.tile_training_plan_has_no_workout_layout);
        mProgressLayout = view.findViewById(R.id.tiletraining_plan_loading_layout);
        // The loading layout starts visible. It is hidden when the schema call fails, when it
        // finds no plan, when the registrations call fails, or when displayData runs.
        showLoadingUi(true);

        lblDateDayName = view.findViewById(R.id.training_plan_overview_date_dayname);
        lblDateDayNumber = view.findViewById(R.id.training_plan_overview_date_daynumber);
        lblDescription = view.findViewById(R.id.training_plan_overview_description);
    }

    @Override
    public void onLoad(final Fragment fragment, final EventConfigurationModel.EventTileSummary tileSummary) {
        // The fragment must be attached to an activity. That activity must be a BaseActivity, and
        // its application must be an MmtApplication.
        mApp = (MmtApplication) fragment.getActivity().getApplication();
        mActivity = (BaseActivity) fragment.getActivity();

        // check if user has training plan
        currentCall = TrainingServiceApi.getMijnSchema(new ApiCallback<SchemaDetailsModel>() {
            @Override
            public void onSuccess(SchemaDetailsModel result) {
                // A missing result, Schema or Naam all count as having no plan.
                if (result == null || result.Schema == null || result.Schema.Naam == null) {
                    mHasWorkoutLayout.setVisibility(INVISIBLE);
                    mHasNoWorkoutLayout.setVisibility(VISIBLE);
                    showLoadingUi(false);
                } else {
                    // With a plan, the workout layout is shown before the registrations arrive,
                    // while the loading layout is still visible.
                    mHasWorkoutLayout.setVisibility(VISIBLE);
                    mHasNoWorkoutLayout.setVisibility(INVISIBLE);
                    loadTrainingen();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                showLoadingUi(false);
            }
        });

        // These buttons are also reached when displayData finds no upcoming registration or the
        // registrations fail to load, since both show this same layout.
        mHasNoWorkoutLayout.findViewById(R.id.tile_training_plan_start_plan_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent trainingplanIntent = new Intent(mActivity, TrainingPlanActivity.class);
                mActivity.startActivity(trainingplanIntent);
            }
        });
        mHasNoWorkoutLayout.findViewById(R.id.tile_training_plan_start_run_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent activityIntent = new Intent(mActivity, WorkoutActivity.class);
                mActivity.startActivity(activityIntent);
            }
        });
    }

    /**
     * Loads the users inschrijvingen
     */
    private void loadTrainingen() {
        // Reuses currentCall so that onDetachedFromWindow cancels this second request as
        // well.
        currentCall = TrainingServiceApi.getMijnTrainingen(new ApiCallback<StatistiekenVoorGebruikerModel>() {
            @Override
            public void onSuccess(StatistiekenVoorGebruikerModel model) {
                mInschrijvingen = model.Inschrijvingen;
                displayData();
            }

            @Override
            public void onFailure(Throwable error) {
                // Without the registrations the buttons to start a plan or a run are offered.
                mHasWorkoutLayout.setVisibility(INVISIBLE);
                mHasNoWorkoutLayout.setVisibility(VISIBLE);
                showLoadingUi(false);
            }
        });
    }

    /**
     * Picks the first registration, in the order the list holds, that DateUtil.isTodayOrLater
     * accepts. The list is not sorted here.
     */
    private void displayData() {
        StatistiekenVoorGebruikerModel.InschrijvingSamenvatting currentInschrijving = null;
        for (StatistiekenVoorGebruikerModel.InschrijvingSamenvatting inschrijvingSamenvatting : mInschrijvingen) {
            if (inschrijvingSamenvatting.Date == null) {
                continue;
            }
            if (inschrijvingSamenvatting.Date == null) {
                Log.e("OverviewTrainingCard", "Error while parsing " + inschrijvingSamenvatting.Date.toString());
                continue;
            }

            if (DateUtil.isTodayOrLater(inschrijvingSamenvatting.Date)) {
                currentInschrijving = inschrijvingSamenvatting;
                break;
            }
        }

        showLoadingUi(false);

        // When nothing matches, the no-workout layout is shown even though the user has a plan.
        if (currentInschrijving == null) {
            mHasWorkoutLayout.setVisibility(INVISIBLE);
            mHasNoWorkoutLayout.setVisibility(VISIBLE);

        } else {
            // Formatted with the locale from the app settings. For example, a Tuesday the 14th
            // gives "Tue" and "14" with an English locale.
            Date d = currentInschrijving.Date;
            lblDateDayName.setText(
                    new SimpleDateFormat("EEE", mApp.getSettings().getLocale()).format(d)
            );
            lblDateDayNumber.setText(
                    new SimpleDateFormat("d", mApp.getSettings().getLocale()).format(d)
            );

            lblDescription.setText(currentInschrijving.Titel);
            final StatistiekenVoorGebruikerModel.InschrijvingSamenvatting finalCurrentInschrijving = currentInschrijving;
            mHasWorkoutLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mActivity, TrainingPlanActivity.class);
                    // Posted sticky before the activity starts, so a subscriber that registers
                    // afterwards still receives it.
                    EventBus.getDefault().postSticky(finalCurrentInschrijving);
                    mActivity.startActivity(i);
                }
            });
        }
    }

    private void showLoadingUi(boolean show) {
        // INVISIBLE rather than GONE keeps the layout's space reserved.
        mProgressLayout.setVisibility((show) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (currentCall != null) {
            currentCall.cancel();
        }
    }
}
