package nl.jalnedex.core.app;

import android.util.Log;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.activity.RunData;

/**
 * The app's handler of uncaught exceptions: a workout that was being recorded is kept as a backup
 * first, then the handler that was in place before takes over.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = DefaultExceptionHandler.class.getSimpleName();

    private static DefaultExceptionHandler instance;

    private final BaseApplication mApp;
    private final Thread.UncaughtExceptionHandler mPreviousHandler;

    private DefaultExceptionHandler(BaseApplication app, Thread.UncaughtExceptionHandler previousHandler) {
        mApp = app;
        mPreviousHandler = previousHandler;
    }

    /**
     * Made once, around the handler in place at that moment.
     */
    public static synchronized DefaultExceptionHandler getInstance(BaseApplication app) {
        if (instance == null) {
            instance = new DefaultExceptionHandler(app, Thread.getDefaultUncaughtExceptionHandler());
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            RunData runData = mApp.getRunData();
            if (runData != null && (runData.isRunning() || runData.isPaused())) {
                mApp.getBackupManager().createBackup(false, false);
            }
        } catch (Throwable backupError) {
            Log.e(TAG, "Could not back up the workout", backupError);
        }
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, throwable);
        }
    }
}
