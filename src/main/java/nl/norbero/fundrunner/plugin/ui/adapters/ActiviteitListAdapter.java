/*
 * Adapts a list of activity summaries to list rows: each row is inflated once and then recycled,
 * and gets its name, a sponsor count and a logo chosen by the activity Id. Rows for a null or
 * non-positive-Id entry are blanked. The adapter keeps the same list object that was handed to
 * ArrayAdapter, so refreshData rewrites it in place and the base class sees the new entries.
 */
package nl.norbero.fundrunner.plugin.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import nl.norbero.fundrunner.plugin.R;
import nl.norbero.fundrunner.plugin.activities.FundrunnerWizardActivity;
import nl.sybelix.common.api.models.fundrunner.ActiviteitSummary;

public class ActiviteitListAdapter extends ArrayAdapter<ActiviteitSummary> {

    /**
     * Same list instance passed to super; getView reads from it and refreshData clears and refills
     * it, so the caller's list changes as well.
     */
    private List<ActiviteitSummary> mActiviteiten;
    private LayoutInflater mLayoutInflater;

    public ActiviteitListAdapter(Context context, int resource, List<ActiviteitSummary> objects) {
        super(context, resource, objects);
        mActiviteiten = objects;
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only a fresh row is inflated; a recycled convertView keeps its old content until it is
        // overwritten below.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_item_activiteit, parent, false);
        }

        TextView activiteitNaam = ViewHolder.get(convertView, R.id.list_item_activiteit_naam);
        TextView sponsorCount = ViewHolder.get(convertView, R.id.list_item_activiteit_sponsors);
        ImageView activiteitLogo = ViewHolder.get(convertView, R.id.list_item_activiteit_logo);

        // In sommige gevallen wordt er toch een lege model in de adapter
        // gestopt, deze zal dan dus nooit getoond kunnen worden.
        ActiviteitSummary activiteitSummary = mActiviteiten.get(position);
        // Rows with a null model or an Id of 0 or less are returned without text or logo; a
        // recycled row loses those of the row it showed before.
        if (activiteitSummary == null || activiteitSummary.Id <= 0) {
            Picasso.with(getContext()).cancelRequest(activiteitLogo);
            activiteitLogo.setImageDrawable(null);
            activiteitNaam.setText(null);
            sponsorCount.setText(null);
            return convertView;
        }

        // The logo is a local drawable resource looked up by Id, not a URL; Picasso scales it to
        // fit inside the ImageView's bounds without cropping.
        int imageResource = FundrunnerWizardActivity.getBlackResourceId(activiteitSummary.Id);
        Picasso.with(getContext())
                .load(imageResource)
                .fit()
                .centerInside()
                .into(activiteitLogo);

        activiteitNaam.setText(activiteitSummary.Naam);
        // Example: AantalCampagnes 3 gives the text "Sponsors(3)".
        sponsorCount.setText("Sponsors(" + activiteitSummary.AantalCampagnes + ")");

        return convertView;
    }

    /**
     * The argument must be a different list object from the held one, because the held list is
     * cleared before addAll copies from the argument.
     */
    public void refreshData(List<ActiviteitSummary> activiteiten) {
        mActiviteiten.clear();
        mActiviteiten.addAll(activiteiten);
        notifyDataSetChanged();
    }
}
