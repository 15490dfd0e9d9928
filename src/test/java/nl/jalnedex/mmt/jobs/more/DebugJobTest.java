package nl.jalnedex.mmt.jobs.more;

import static nl.jalnedex.mmt.jobs.testing.AppSteps.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.widget.Switch;

import nl.jalnedex.core.util.DebugSettings;
import nl.jalnedex.mmt.BuildConfig;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.jobs.testing.FreshProcessApp;
import nl.jalnedex.mmt.activities.DebugActivity;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.testing.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The debug screen of debug builds: its switch keeps the choice of the live test API, which the API
 * client reads when the app starts. The drawer never offers it (MainActivity hides the item on
 * purpose), so a developer starts it directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshProcessApp.class)
public class DebugJobTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void theSwitchKeepsTheChoiceOfTheTestApi() {
        MmtApplication app = MmtApplication.getApp();
        assertTrue(BuildConfig.DEBUG);
        MainActivity main = startWithEvent();
        assertFalse(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_debug).isVisible());

        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        Switch testApi = debug.findViewById(R.id.debug_live_tracking_switch);
        assertFalse(testApi.isChecked());
        testApi.performClick();
        assertTrue(DebugSettings.useTestApi(app));

        DebugActivity again = Robolectric.buildActivity(DebugActivity.class).setup().get();
        Switch shown = again.findViewById(R.id.debug_live_tracking_switch);
        assertTrue(shown.isChecked());
        shown.performClick();
        assertFalse(DebugSettings.useTestApi(app));
    }
}
