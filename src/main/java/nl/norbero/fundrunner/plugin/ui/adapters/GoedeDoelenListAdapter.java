/*
 * Fills list rows for charity summaries: a row view is inflated only when none is recycled, then
 * gets the name, a "Sponsors(n)" count and, when LogoUrl is non-empty, a logo loaded by Picasso
 * from that URL. refreshData replaces the contents of the list shared with ArrayAdapter in place
 * and notifies the view so rows are rebuilt.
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
import nl.sybelix.common.api.models.fundrunner.GoedeDoelenModel.GoedDoelSummary;

public class GoedeDoelenListAdapter extends ArrayAdapter<GoedDoelSummary> {

    private Context mContext;
    /**
     * Same list given to the ArrayAdapter constructor; refreshData mutates it, so the caller's
     * list changes with it.
     */
    private List<GoedDoelSummary> mGoedeDoelen;
    private LayoutInflater mLayoutInflater;

    public GoedeDoelenListAdapter(Context context, int resource, List<GoedDoelSummary> objects) {
        super(context, resource, objects);
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mGoedeDoelen = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_item_goed_doel, parent, false);
        }

        TextView goedDoelNaam = ViewHolder.get(convertView, R.id.list_item_goed_doel_naam);
        TextView sponsorCount = ViewHolder.get(convertView, R.id.list_item_goed_doel_sponsors);
        ImageView doelLogo = ViewHolder.get(convertView, R.id.list_item_goed_doel_logo);

        // Entries must be non-null; a null doel throws on the field reads below.
        GoedDoelSummary doel = mGoedeDoelen.get(position);

        goedDoelNaam.setText(doel.Naam);
        sponsorCount.setText("Sponsors(" + doel.AantalCampagnes + ")");

        // Indien er een logo is, toon deze.
        if(doel.LogoUrl != null && doel.LogoUrl.length() > 0) {
            // fit() sizes the image to the ImageView's measured bounds and centerInside keeps the
            // whole logo visible without cropping.
            Picasso.with(mContext)
                    .load(doel.LogoUrl)
                    .fit()
                    .centerInside()
                    .into(doelLogo);
        } else {
            // A recycled row may still show, or still be loading, the logo of its previous entry.
            Picasso.with(mContext).cancelRequest(doelLogo);
            doelLogo.setImageDrawable(null);
        }

        return convertView;
    }

    /**
     * The given list must not be the held list itself, since that list is cleared before addAll
     * copies from the argument.
     */
    public void refreshData(List<GoedDoelSummary> goedeDoelen) {
        mGoedeDoelen.clear();
        mGoedeDoelen.addAll(goedeDoelen);
        notifyDataSetChanged();
    }
}
