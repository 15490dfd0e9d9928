/*
 * Shared base for the race onboarding steps. On attach, it picks up the hosting activity as the
 * RaceOnboardingListener. It stores the toolbar and step title that the BaseFragment overrides
 * return. It fixes the action bar to a back button, and it requires each step to supply its own
 * tryGoToNextScreen.
 */
package nl.jalnedex.mmt.fragments.raceonboarding.base;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.Toolbar;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.jalnedex.mmt.interfaces.RaceOnboardingListener;
import nl.sybelix.common.StringFormatter;

public abstract class RaceOnBoardingBaseFragment extends BaseFragment {
    private Toolbar mToolbar;
    protected RaceOnboardingListener mRaceOnboardingListener;
    private String mTitle;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = getActivity();
        // If the activity does not implement the listener, mRaceOnboardingListener stays null.
        if(activity != null && activity instanceof RaceOnboardingListener){
            mRaceOnboardingListener = (RaceOnboardingListener) activity;
        }
    }

    public void setToolbar(Toolbar toolbar) {
        mToolbar = toolbar;
    }

    /**
     * The title template is filled with x as the current step and y as the total: 3 when social
     * shares are enabled, otherwise 2. For example, setStep(3) with shares enabled gives x=3 and
     * y=3. It needs an attached context and listener, so subclasses call it from onCreateView.
     */
    public void setStep(int x){
        mTitle = StringFormatter.fromResource(getContext(), R.string.race_onboarding_title_step_template)
                .with("x", x)
                .with("y", mRaceOnboardingListener.getSocialSharesEnabled() ? "3" : "2")
                .format();
    }

    @Override
    public Toolbar getToolbar() {
        // This returns null until a subclass calls setToolbar.
        return mToolbar;
    }

    @Override
    public String getActionBarTitle() {
        // This returns null until setStep has run.
        return mTitle;
    }

    @Override
    public int getActionBarConfig() {
        return BaseActivity.ACTION_BAR_BACK_BUTTON;
    }

    public abstract void tryGoToNextScreen();
}
