/*
 * Shows two options, pace and speed, and marks the one the app settings currently hold. The user's
 * tap is written back to those settings through snelheidInPace. onAttach caches the application
 * object, then onCreateView inflates the layout and wires both options to one shared touch
 * listener. Only after that does it highlight the stored choice. The pace and speed fields are
 * filled by setSelector, so that order is required.
 */
package nl.jalnedex.mmt.fragments.workout.setuprun;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.sybelix.common.util.AnimationHelper;
import nl.sybelix.common.util.MathUtils;

public class WorkoutSetSpeedSettingFragment extends Fragment {

    private View pace;
    private View speed;

    private MmtApplication mApp;
    private Context mContext;

    /**
     * mApp is set only when getActivity() returns an activity. onCreateView and the touch listener
     * both read settings through it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;

        Activity act = getActivity();
        if (act != null) {
            this.mApp = (MmtApplication) act.getApplication();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.workout_setup_speed_fragment, container, false);

        // Must run before the highlighting below, because it assigns the pace and speed fields
        // that code uses.
        setSelector(v);

        // Any English locale, whatever its country, gets the imperial labels; every other language
        // keeps the layout's own text.
        if (Locale.getDefault().getLanguage().equals("en")) {
            String speedLabel = getString(R.string.speed_imperial_withlabel);
            String paceLabel = getString(R.string.pace_imperial_withlabel);

            ((TextView) v.findViewById(R.id.speed_text_view)).setText(speedLabel);
            ((TextView) v.findViewById(R.id.pace_text_view)).setText(paceLabel);
        }

        // An option is highlighted by the primary colour plus the checkmark found in the option's
        // parent, so each option must share a parent with its own checkmark view.
        if (mApp.getSettings().showSnelheidInPace()) {
            pace.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            ((View) pace.getParent()).findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
        } else {
            speed.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            ((View) speed.getParent()).findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
        }
        return v;
    }

    private void setSelector(View v) {
        pace = v.findViewById(R.id.workout_setup_speed_pace);
        speed = v.findViewById(R.id.workout_setup_speed_speed);

        // One listener serves both options; the touched view's id decides which setting is
        // written.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for down and move events keeps this listener receiving the
                // gesture until the finger is lifted.
                boolean consumed = true;

                // On release both options are reset to white with hidden checkmarks before the
                // reveal animation colours the touched one, so exactly one stays marked.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    pace.setBackgroundColor(getResources().getColor(R.color.white));
                    ((View) pace.getParent()).findViewById(R.id.checkmark).setVisibility(View.GONE);

                    speed.setBackgroundColor(getResources().getColor(R.color.white));
                    ((View) speed.getParent()).findViewById(R.id.checkmark).setVisibility(View.GONE);
               
                    AnimationHelper.animateRevealColorFromCoordinates(v, MathUtils.round(event.getX()), MathUtils.round(event.getY()),
                            R.id.checkmark, getResources().getColor(R.color.colorPrimary));

                    int viewId = v.getId();
                    if (viewId == R.id.workout_setup_speed_pace) {
                        mApp.getSettings().snelheidInPace(true);
                    } else if (viewId == R.id.workout_setup_speed_speed) {
                        mApp.getSettings().snelheidInPace(false);
                    }
                    // Returning false on release lets the view's own touch handling see the event
                    // as well.
                    consumed = false;
                }

                return consumed;
            }
        };

        speed.setOnTouchListener(touchListener);
        pace.setOnTouchListener(touchListener);
    }
}
