package nl.jalnedex.core.viewmodels;

import android.app.Activity;
import android.content.Context;

import nl.jalnedex.core.BaseApplication;

/**
 * A view model lives longer than its screen: it is attached to the activity that shows it and
 * detached when that goes, after which mContext is null (callbacks check it).
 */
public abstract class BaseViewModel {

    protected Context mContext;
    protected BaseApplication mApp;

    public void attach(Activity activity) {
        mContext = activity;
        mApp = (BaseApplication) activity.getApplication();
    }

    public void detach() {
        mContext = null;
    }

    protected String getString(int resId) {
        return mContext.getString(resId);
    }
}
