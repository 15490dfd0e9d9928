/*
 * Lets the user pick the audio coach split interval: 1, 5 or 10 minutes, or three distances shown
 * in metric or imperial units by locale. onCreateView fetches the run's IntervalCalculator, wires
 * the six options to one touch listener, and marks the option matching the stored setting string.
 * A tap clears all marks and animates the new one. It then calls selectInterval, which only on a
 * real change switches the calculator's type and value and stores the setting. selectInterval then
 * rebuilds the split table on a background AsyncTask, with isRebuilding held true until the task's
 * onPostExecute runs.
 */
package nl.jalnedex.mmt.fragments.workout.setuprun;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import nl.jalnedex.core.activity.DataPoint;
import nl.jalnedex.core.activity.DataPointSafe;
import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.activity.IntervalCalculator;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.sybelix.common.util.AnimationHelper;
import nl.sybelix.common.util.MathUtils;

public class WorkoutSetSplitFragment extends Fragment {

    private MmtApplication mApp;
    private Context mContext;

    private View oneMin;
    private View fiveMin;
    private View tenMin;

    private View halfKm;
    private View oneKm;
    private View fiveKm;
    /**
     * Shared between the UI thread and RebuildTableTask's background thread; taken from the run
     * data in onCreateView, so it is null before the view exists.
     */
    private IntervalCalculator intervalCalculator;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Activity act = getActivity();
        if (act != null) {
            this.mApp = (MmtApplication) act.getApplication();
        }

        this.mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.workout_select_target_split_fragment, container, false);

        // Must be set before any tap can reach selectInterval, which reads and changes this
        // calculator.
        intervalCalculator = mApp.getRunData().getIntervalCalculator();

        // Must run before the highlighting below, because it assigns the six option fields.
        setSplitsSelectors(v);

        if (Locale.getDefault().getLanguage().equals("en")) {
            ((TextView) v.findViewById(R.id.text_view_distance_small)).setText("500 yd");
            ((TextView) v.findViewById(R.id.text_view_distance_meidum)).setText("1 mi");
            ((TextView) v.findViewById(R.id.text_view_distance_big)).setText("5 mi");
        }

        String selectedInterval = mApp.getSettings().getAudioCoachInterval();

        // Both unit variants of a distance map to the same row, so a stored "1km" still marks the
        // middle row under an English locale. An unrecognised string marks no row.
        if (mApp.getSettings().getAudioCoachInterval().equals("1min")) {
            oneMin.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            ((View) oneMin.getParent()).findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
        } else if (mApp.getSettings().getAudioCoachInterval().equals("5min")) {
            fiveMin.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            ((View) fiveMin.getParent()).findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
        } else if (mApp.getSettings().getAudioCoachInterval().equals("10min")) {
            tenMin.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            ((View) tenMin.getParent()).findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
        } else if (selectedInterval.equals("500m") || selectedInterval.equals("500yd")) {
            halfKm.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            ((View) halfKm.getParent()).findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
        } else if (selectedInterval.equals("1km") || selectedInterval.equals("1mi")) {
            oneKm.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            ((View) oneKm.getParent()).findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
        } else if (selectedInterval.equals("5km") || selectedInterval.equals("5mi")) {
            fiveKm.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            ((View) fiveKm.getParent()).findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
        }
        return v;
    }

    private void setSplitsSelectors(View view) {
        oneMin = view.findViewById(R.id.workout_select_target_split_minute);
        fiveMin = view.findViewById(R.id.workout_select_target_split_5_minutes);
        tenMin = view.findViewById(R.id.workout_select_target_split_10_minutes);

        halfKm = view.findViewById(R.id.workout_select_target_split_500_meters);
        oneKm = view.findViewById(R.id.workout_select_target_split_1000_meters);
        fiveKm = view.findViewById(R.id.workout_select_target_split_5000_meters);

        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for down and move events keeps this listener receiving the
                // gesture until the finger is lifted.
                boolean consumed = true;

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // All six options are reset before the touched one is animated, so only one
                    // carries the highlight afterwards.
                    oneMin.setBackgroundColor(getResources().getColor(R.color.white));
                    ((View) oneMin.getParent()).findViewById(R.id.checkmark).setVisibility(View.GONE);

                    fiveMin.setBackgroundColor(getResources().getColor(R.color.white));
                    ((View) fiveMin.getParent()).findViewById(R.id.checkmark).setVisibility(View.GONE);

                    tenMin.setBackgroundColor(getResources().getColor(R.color.white));
                    ((View) tenMin.getParent()).findViewById(R.id.checkmark).setVisibility(View.GONE);

                    halfKm.setBackgroundColor(getResources().getColor(R.color.white));
                    ((View) halfKm.getParent()).findViewById(R.id.checkmark).setVisibility(View.GONE);

                    oneKm.setBackgroundColor(getResources().getColor(R.color.white));
                    ((View) oneKm.getParent()).findViewById(R.id.checkmark).setVisibility(View.GONE);

                    fiveKm.setBackgroundColor(getResources().getColor(R.color.white));
                    ((View) fiveKm.getParent()).findViewById(R.id.checkmark).setVisibility(View.GONE);

                    AnimationHelper.animateRevealColorFromCoordinates(v, MathUtils.round(event.getX()), MathUtils.round(event.getY()),
                            R.id.checkmark, getResources().getColor(R.color.colorPrimary));

                    // Same locale test as onCreateView, so the stored label matches the text shown
                    // on the rows.
                    boolean isImperial = Locale.getDefault().getLanguage().equals("en");

                    String distanceSmall = (isImperial ? "500yd" : "500m");
                    String distanceMedium = (isImperial ? "1mi" : "1km");
                    String distanceBig = (isImperial ? "5mi" : "5km");

                    // Each metre value is paired with the label on the same position above, e.g.
                    // 457 with "500yd" and 500 with "500m"; these are what the calculator
                    // receives.
                    int distanceSmallMeters = (isImperial ? 457 : 500);
                    int distanceMediumMeters = (isImperial ? 1609 : 1000);
                    int distanceBigMeters = (isImperial ? 8047 : 5000);

                    int viewId = v.getId();
                    if (viewId == R.id.workout_select_target_split_minute) {
                        // Time options pass 60, 300 and 600 with TYPE_TIJD, paired with the labels
                        // "1min", "5min" and "10min".
                        selectInterval(IntervalCalculator.TYPE_TIJD, 60, "1min");
                    } else if (viewId == R.id.workout_select_target_split_5_minutes) {
                        selectInterval(IntervalCalculator.TYPE_TIJD, 300, "5min");
                    } else if (viewId == R.id.workout_select_target_split_10_minutes) {
                        selectInterval(IntervalCalculator.TYPE_TIJD, 600, "10min");
                    } else if (viewId == R.id.workout_select_target_split_500_meters) {
                        selectInterval(IntervalCalculator.TYPE_AFSTAND, distanceSmallMeters, distanceSmall);
                    } else if (viewId == R.id.workout_select_target_split_1000_meters) {
                        selectInterval(IntervalCalculator.TYPE_AFSTAND, distanceMediumMeters, distanceMedium);
                    } else if (viewId == R.id.workout_select_target_split_5000_meters) {
                        selectInterval(IntervalCalculator.TYPE_AFSTAND, distanceBigMeters, distanceBig);
                    }

                    // Sets the reloadsplits flag on every release, even when selectInterval found
                    // no change.
                    getActivity().getSharedPreferences("asd", Context.MODE_PRIVATE).edit().putBoolean("reloadsplits", true).apply();
                    // Returning false on release lets the view's own touch handling see the event
                    // as well.
                    consumed = false;
                }

                return consumed;
            }
        };

        oneMin.setOnTouchListener(touchListener);
        fiveMin.setOnTouchListener(touchListener);
        tenMin.setOnTouchListener(touchListener);

        halfKm.setOnTouchListener(touchListener);
        oneKm.setOnTouchListener(touchListener);
        fiveKm.setOnTouchListener(touchListener);
    }

    /**
     * Does nothing when both type and value already match the calculator. For example, with the
     * calculator on TYPE_AFSTAND 1000, tapping the 1 km row under a metric locale changes nothing,
     * while tapping 1 minute changes the type and triggers a rebuild. On a change, the stored
     * setting string is updated too.
     */
    private void selectInterval(int intervalType, int intervalValue, String intervalSettingValue) {
        if (intervalType != intervalCalculator.getIntervalType() || intervalValue != intervalCalculator.getIntervalValue()) {
            // markeer dat de tabel opnieuw opgebouwd wordt
            intervalCalculator.isRebuilding = true;
            switchToIntervalType(intervalType);

            // zet het vorige checkpoint op de huidige hardloop tijd of afstand
            if (intervalType == IntervalCalculator.TYPE_TIJD) {
                // The new interval counts from where the run is now: elapsed running time for time
                // splits, covered distance for distance splits.
                intervalCalculator.getState().prevCheckpoint = mApp.getRunData().getRunningTime();
            } else {
                intervalCalculator.getState().prevCheckpoint = mApp.getRunData().getDistance();
            }

            // sla de nieuwe interval instelling op en zet de nieuwe interval waarde
            mApp.getSettings().setAudioCoachInterval(intervalSettingValue);
            intervalCalculator.setIntervalValue(intervalValue);

            // herbouw tabel in de achtergrond
            RebuildTableTask task = new RebuildTableTask();
            task.execute();
        }
    }

    /**
     * Runs on the background thread. It clears the table, then replays every recorded data point
     * into it, working on copies of the data points and tussentijden.
     */
    private void rebuildTable() {

        intervalCalculator.clear(true);

        // reset en herbouw interval tabel met nieuwe interval waarden
        List<DataPoint> dataPointList = DataPointSafe.getCopyOfDataPoints();
        List<IntervalBucket> tussenTijdList = DataPointSafe.getCopyOfTussentijden();
        int nextIndexVanTussentijdToegevoegd = 0;
        for (DataPoint d : dataPointList) {
            // Before each data point, injects every tussentijd bucket whose startTime is earlier
            // than the point's time. The index only moves forward, so buckets go in list order,
            // each at most once. Example: buckets at 10 and 70 with points at 5, 30 and 90 inject
            // nothing before 5, bucket 10 before 30, and bucket 70 before 90. Buckets starting
            // after the last point are not injected.
            while (nextIndexVanTussentijdToegevoegd < tussenTijdList.size() &&
                    tussenTijdList.get(nextIndexVanTussentijdToegevoegd).startTime < d.tijdInSecondes) {
                DataPointSafe.injectTussentijdInIntervalList(tussenTijdList.get(nextIndexVanTussentijdToegevoegd));
                ++nextIndexVanTussentijdToegevoegd;
            }
            intervalCalculator.updateTable(d, true);
        }
    }

    /**
     * When the run has a registration with exercises, those are loaded as intervals before the new
     * type is set.
     */
    private void switchToIntervalType(int newIntervalType) {
        //initialiseer oefeningen als intervallen
        if(mApp.getRunData().hasInschrijving() && mApp.getRunData().getInschrijving().hasOefeningen())
        {
            intervalCalculator.initOefeningenAlsIntervallen(mApp.getRunData().getInschrijving().Oefeningen, true);
        }
        intervalCalculator.setIntervalType(newIntervalType);
    }

    /**
     * Raw AsyncTask: doInBackground rebuilds the table off the main thread, and its return value
     * is not used.
     */
    private class RebuildTableTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            rebuildTable();
            return true;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread after the rebuild finishes, marking the table usable again.
            intervalCalculator.isRebuilding = false;

            super.onPostExecute(o);
        }
    }


}
