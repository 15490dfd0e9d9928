/*
 * Builds the whole card in its constructor from one participant result, with an optional
 * registration, and keeps no state afterwards. ResultsAdapter.validityText decides between two
 * blocks. A non-null text shows only the status line, while null shows the positions block with
 * positions formatted by positionText and times by RunDataFormatter. The result-page button is
 * handled after that choice, so it depends only on the result's URL.
 */
package nl.jalnedex.mmt.ui.cards.timing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.ui.adapters.ResultsAdapter;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import nl.sybelix.common.api.models.Event.results.ParticipantResult;
import nl.sybelix.common.util.StringUtil;

/**
 * The official result of a participant: overall, gender and category position, chip and gun time,
 * and a link to the result page when the result has one. A disqualified, not started or not
 * finished result shows that state instead of the positions and times.
 */
public class ResultsCard extends FrameLayout {

    /**
     * Log tag used when the result page cannot be opened.
     */
    private static final String TAG = ResultsCard.class.getSimpleName();

    /**
     * result must not be null, as its fields are read without a check; registration may be null
     * and then only the category label loses its name.
     */
    public ResultsCard(Context context, Registration registration, ParticipantResult result) {
        super(context);
        View.inflate(context, R.layout.timing_card_results, this);

        TextView status = findViewById(R.id.results_card_status);
        View positionsHolder = findViewById(R.id.results_card_positions_holder);
        TextView overall = findViewById(R.id.results_card_overall_position);
        TextView gender = findViewById(R.id.results_card_gender_position);
        View genderHolder = findViewById(R.id.results_card_gender_holder);
        TextView category = findViewById(R.id.results_card_category_position);
        TextView categoryLabel = findViewById(R.id.results_card_category_label);
        View categoryHolder = findViewById(R.id.results_card_category_holder);
        TextView chipTime = findViewById(R.id.results_card_chip_time);
        TextView gunTime = findViewById(R.id.results_card_gun_time);
        Button resultPage = findViewById(R.id.results_card_result_page_button);

        // Non-null means the result is not a ranked finish; that text replaces the whole positions
        // block.
        String state = ResultsAdapter.validityText(context, result);
        if (state != null) {
            status.setVisibility(View.VISIBLE);
            status.setText(state);
            positionsHolder.setVisibility(View.GONE);
        } else {
            status.setVisibility(View.GONE);
            positionsHolder.setVisibility(View.VISIBLE);
            overall.setText(positionText(result.OverallPosition));

            // Gender and category rows are hidden when the result has no value for them, so the
            // card shrinks rather than showing an empty row.
            genderHolder.setVisibility(result.GenderPosition != null ? View.VISIBLE : View.GONE);
            if (result.GenderPosition != null) {
                gender.setText(positionText(result.GenderPosition));
            }

            categoryHolder.setVisibility(result.CategoryPosition != null ? View.VISIBLE : View.GONE);
            if (result.CategoryPosition != null) {
                category.setText(positionText(result.CategoryPosition));
                // The label names the category when the registration carries it.
                String categoryName = registration != null ? registration.CategoryInRace : null;
                // With a category name the label reads as the category string, a space and the
                // name, and without one it is the category string alone.
                categoryLabel.setText(StringUtil.isNotNullOrEmpty(categoryName)
                        ? context.getString(R.string.results_card_category) + " " + categoryName
                        : context.getString(R.string.results_card_category));
            }

            // Both times go through the same formatter with the same flag, so chip and gun time
            // always look alike.
            chipTime.setText(RunDataFormatter.secondesToDisplay(result.ChipTimeInS, true));
            gunTime.setText(RunDataFormatter.secondesToDisplay(result.GunTimeInS, true));
        }

        // This runs for every state, so a result that is not a ranked finish can still link to its
        // page when it has a URL.
        final String resultUrl = result.ResultUrl;
        // An empty URL is treated like a missing one and hides the button.
        if (StringUtil.isNotNullOrEmpty(resultUrl)) {
            resultPage.setVisibility(View.VISIBLE);
            resultPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A malformed URL or no app to open it leaves the tap without effect.
                    try {
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(resultUrl)));
                    } catch (Exception e) {
                        Log.e(TAG, "Could not open result page " + resultUrl, e);
                    }
                }
            });
        } else {
            resultPage.setVisibility(View.GONE);
        }
    }

    /**
     * A position of 0 means the result has no rank.
     */
    private static String positionText(int position) {
        // Any position of zero or less shows "-"; for example 12 gives "12", and 0 or -3 gives
        // "-".
        return position > 0 ? String.valueOf(position) : "-";
    }
}
