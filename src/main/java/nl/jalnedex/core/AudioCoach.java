/*
 * Builds each announcement from the app's string resources and passes it to say. say speaks the
 * text at once when the engine is ready, and otherwise adds it to mPending. When onInit reports
 * success, it sets the language from the settings and speaks the buffered texts in the order they
 * were said. All speech is queued behind what is already playing.
 */
package nl.jalnedex.core;

import android.os.Build;
import android.speech.tts.TextToSpeech;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.core.activity.InschrijvingOefening;
import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.activity.RunDataFormatter;

/**
 * Speaks the coaching of a training with Android's text-to-speech, in the app's language. What
 * is said before the engine is ready is spoken once it is.
 */
public class AudioCoach implements TextToSpeech.OnInitListener {

    private final BaseApplication mApp;
    private final TextToSpeech mTextToSpeech;
    /**
     * Texts said before onInit succeeded, in call order.
     */
    private final List<String> mPending = new ArrayList<>();
    private boolean mReady;
    /**
     * Numbers the utterance ids "coach0", "coach1" and so on, so each id is distinct.
     */
    private int mUtteranceCount;

    AudioCoach(BaseApplication app) {
        mApp = app;
        mTextToSpeech = new TextToSpeech(app, this);
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            // On failure the buffered texts are dropped and mReady stays false.
            mPending.clear();
            return;
        }
        mTextToSpeech.setLanguage(mApp.getSettings().getLocale());
        mReady = true;
        // mReady is already true, but speak is called directly, so nothing is added to the list
        // being looped over.
        for (String text : mPending) {
            speak(text);
        }
        mPending.clear();
    }

    /**
     * Announces the exercise that starts now (number of total, its duration and kind), after what
     * the previous exercise gave when its split is known.
     */
    public void startBezigheid(int duurInSecondes, int intensiteit, int type, int nummer, int totaal, IntervalBucket vorigeOefening) {
        StringBuilder text = new StringBuilder();
        if (vorigeOefening != null) {
            text.append(mApp.getString(R.string.audio_coach_previous_exercise,
                    RunDataFormatter.getFormattedDistanceInKmOrMile(vorigeOefening.getAfstandInMeters(), true, new DecimalFormat("0.00")),
                    durationText(vorigeOefening.getDuurInSecondes())));
            text.append(' ');
        }
        // A throwaway exercise with only intensity and type set, used just for its display name.
        InschrijvingOefening oefening = new InschrijvingOefening();
        oefening.Intensiteit = intensiteit;
        oefening.Type = type;
        text.append(mApp.getString(R.string.audio_coach_exercise, nummer, totaal, durationText(duurInSecondes),
                oefening.oefeningForDisplay(mApp).toLowerCase()));
        say(text.toString());
    }

    /** Announces a finished split: its number, distance and duration. */
    public void speakInterval(IntervalBucket interval) {
        say(mApp.getString(R.string.audio_coach_interval, interval.number,
                RunDataFormatter.getFormattedDistanceInKmOrMile(interval.getAfstandInMeters(), true, new DecimalFormat("0.00")),
                durationText(interval.getDuurInSecondes())));
    }

    public void stopTraining() {
        say(mApp.getString(R.string.audio_coach_training_done));
    }

    /**
     * For example, 125 s gives 2 and 5: the minutes text, a space, then the seconds text. 45 s
     * gives the seconds text only, and 120 s the minutes text only.
     */
    private String durationText(long seconds) {
        int minutes = (int) (seconds / 60);
        int rest = (int) (seconds % 60);
        String minutesText = mApp.getResources().getQuantityString(R.plurals.audio_coach_minutes, minutes, minutes);
        if (rest == 0) {
            return minutesText;
        }
        String secondsText = mApp.getResources().getQuantityString(R.plurals.audio_coach_seconds, rest, rest);
        return minutes == 0 ? secondsText : minutesText + " " + secondsText;
    }

    private void say(String text) {
        if (mReady) {
            speak(text);
        } else {
            mPending.add(text);
        }
    }

    @SuppressWarnings("deprecation")
    private void speak(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // QUEUE_ADD makes a new announcement wait until the one being spoken ends, rather than
            // cutting it off.
            mTextToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, "coach" + (mUtteranceCount++));
        } else {
            mTextToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null);
        }
    }
}
