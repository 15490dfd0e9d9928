package com.sybelix.trainingplans.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter of a wizard choice: shows labels[i] and gives values[i] as the item id of
 * position i.
 */
public class WizardPlanSpinnerAdapter extends ArrayAdapter<String> {

    private final int[] mValues;

    public WizardPlanSpinnerAdapter(Context context, String[] labels, int[] values) {
        super(context, android.R.layout.simple_spinner_item, labels);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mValues = values;
    }

    @Override
    public long getItemId(int position) {
        return mValues[position];
    }
}
