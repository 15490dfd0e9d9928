/*
 * Starts the app the way the launcher would and follows it screen by screen. The launcher activity
 * is found through the package manager rather than named. Each next screen is built by hand from
 * the intent the previous one started, since Robolectric only records started activities. Logged
 * out, the launcher opens OnboardingActivity. Its skip button starts MainActivity with the
 * SKIP_LOGIN action, and MainActivity then shows the navigation drawer and a six-page intro.
 */
package nl.norbero.fundrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

import nl.norbero.fundrunner.activities.MainActivity;
import nl.norbero.fundrunner.activities.OnboardingActivity;
import nl.norbero.fundrunner.testing.FundRunnerTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Fundrunner started from its launcher: the onboarding gate while logged out, and the home once skipped. */
@RunWith(FundRunnerTestRunner.class)
public class FundrunnerLaunchTest {

    /**
     * Taken when JUnit creates the test instance, before any activity runs, so the value restored
     * afterwards is the JVM's own handler.
     */
    private final Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        // the home installs the app's crash handler for the whole JVM
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    @Test
    public void loggedOutLauncherShowsOnboardingAndSkipShowsHomeWithDrawerAndIntro() throws Exception {
        FundrunnerApp app = (FundrunnerApp) RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        // Exactly one activity may answer the launcher intent; with more, get(0) would pick one
        // arbitrarily.
        assertEquals(1, launchers.size());
        launch.setClassName(app, launchers.get(0).activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launchers.get(0).activityInfo.name);

        Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling runs the work the home posted to the main looper, including starting the gate,
        // before its started intents are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent gate = shadowOf(home).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), gate.getComponent().getClassName());

        // Built from the gate intent itself, so the onboarding screen sees exactly what the home
        // sent.
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, gate).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View skip = onboarding.findViewById(R.id.skip_log_in);
        assertTrue(skip.isShown());
        assertTrue(onboarding.findViewById(R.id.log_in_button).isShown());

        skip.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent skipped = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), skipped.getComponent().getClassName());
        assertEquals(OnboardingActivity.SKIP_LOGIN, skipped.getAction());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, skipped).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getFragmentManager().findFragmentById(R.id.navigation_drawer));
        assertNotNull(main.findViewById(R.id.drawer_layout));
        ViewPager intro = main.findViewById(R.id.pager);
        assertTrue(intro.isShown());
        // The intro pager must hold six pages.
        assertEquals(6, intro.getAdapter().getCount());
        assertTrue(main.findViewById(R.id.btnGo).isShown());
    }
}
