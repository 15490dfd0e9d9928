/*
 * Renders campaign summaries as sponsor rows: a name, a per-kilometre amount and a maximum amount
 * formatted by MoneyFormatter, an optional advantage text, and a logo loaded from LogoUrl when one
 * is present. A campaign with an advantage makes its row 84dp tall and shows the text; any other
 * campaign hides that text view. The held list is the one passed to ArrayAdapter, and refreshData
 * refills it in place.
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
import nl.sybelix.common.api.models.fundrunner.CampagnesModel.CampagneSummary;
import nl.sybelix.common.converters.DpConverter;
import nl.sybelix.common.util.MoneyFormatter;

public class SponsorListAdapter extends ArrayAdapter<CampagneSummary> {

    /**
     * Shared with the ArrayAdapter base; refreshData clears and refills this same object, so the
     * caller's list changes too.
     */
    private List<CampagneSummary> mCampagnes;
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public SponsorListAdapter(Context context, int resource, List<CampagneSummary> objects) {
        super(context, resource, objects);
        this.mCampagnes = objects;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_item_sponsor, parent, false);
        }

        TextView sponsorNaam = ViewHolder.get(convertView, R.id.list_item_sponsor_naam);
        TextView sponsorDetailsMax = ViewHolder.get(convertView, R.id.list_item_sponsor_details_max);
        TextView sponsorDetailsPerKm = ViewHolder.get(convertView, R.id.list_item_sponsor_details_per_kilometer);
        TextView sponsorVoordeelText = ViewHolder.get(convertView, R.id.list_item_sponsor_voordeeltext);
        ImageView sponsorLogo = ViewHolder.get(convertView, R.id.list_item_sponsor_logo);

        CampagneSummary campagneSummary = mCampagnes.get(position);

        sponsorNaam.setText(campagneSummary.Naam);
        // The per-km label comes from string resources and is handed to the formatter together
        // with the price.
        sponsorDetailsPerKm.setText(MoneyFormatter.getFormattedEuroPerKm(campagneSummary.KilometerPrijs, mContext.getString(R.string.per_km)));

        if (campagneSummary.HeeftVoordeel) {
            // Inflating with the parent and attachToRoot false gives the row layout params, so
            // getLayoutParams returns a value here; the height is set in pixels converted from
            // 84dp.
            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            layoutParams.height = DpConverter.dpToPx(84);
            convertView.setLayoutParams(layoutParams);
            sponsorVoordeelText.setVisibility(View.VISIBLE);
            sponsorVoordeelText.setText(campagneSummary.VoordeelTekst);
        } else {
            // Clearing the text and setting GONE together make the view take no space when a
            // recycled row had shown an advantage.
            sponsorVoordeelText.setText("");
            sponsorVoordeelText.setVisibility(View.GONE);
        }

        sponsorDetailsMax.setText(MoneyFormatter.getFormattedEuroMax(campagneSummary.MaxPrijs, mContext.getString(R.string.max)));

        // Indien er een logo is, toon deze.
        if (campagneSummary.LogoUrl != null && campagneSummary.LogoUrl.length() > 0) {
            // Starting a load into the ImageView replaces any pending request for that same view.
            Picasso.with(mContext)
                    .load(campagneSummary.LogoUrl)
                    .fit()
                    .centerInside()
                    .into(sponsorLogo);
        } else {
            // Without a LogoUrl no load is started, and a recycled row drops the logo, shown or
            // still loading, of its previous campaign.
            Picasso.with(mContext).cancelRequest(sponsorLogo);
            sponsorLogo.setImageDrawable(null);
        }

        return convertView;
    }

    /**
     * The argument must be a different list from the held one, since the held list is cleared
     * before it is copied from.
     */
    public void refreshData(List<CampagneSummary> campagnes) {
        mCampagnes.clear();
        mCampagnes.addAll(campagnes);
        notifyDataSetChanged();
    }
}
