package nl.norbero.fundrunner.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import nl.jalnedex.mmt.testing.StandInServerRule;
import nl.norbero.fundrunner.FundrunnerApp;
import nl.norbero.fundrunner.R;
import nl.norbero.fundrunner.activities.MainActivity;
import nl.norbero.fundrunner.activities.SettingsActivity;
import nl.norbero.fundrunner.fragments.MainStartFragment;
import nl.norbero.fundrunner.plugin.activities.FundrunnerWizardActivity;
import nl.norbero.fundrunner.testing.FundRunnerTestRunner;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The drawer's pages, forgot password / edit profile and the settings screen, logged in. */
@RunWith(FundRunnerTestRunner.class)
public class FundrunnerDrawerJobTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    /**
     * Saved before any test code runs and put back after each test, so a handler the app sets
     * cannot outlive the test.
     */
    private final Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    /**
     * Idles first so the fragment change from the last click or start has run, then looks for the
     * web view inside whatever fragment fills the container. It throws if that fragment has no
     * view or no such web view, so call it only after a web page has been shown. The shadow
     * returns the last URL passed to loadUrl.
     */
    private static String pageUrl(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = (WebView) main.getSupportFragmentManager().findFragmentById(R.id.fundrunner_fragment_container)
                .getView().findViewById(R.id.shared_browser_webview);
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Clicks a drawer row through the list's shadow and idles, so the chosen fragment or started
     * activity is in place before the caller checks it.
     */
    private static void pick(ListView drawer, int position) {
        shadowOf(drawer).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerOpensHomeWizardAndWebPagesAndMenuOpensSettings() {
        FundrunnerApp app = (FundrunnerApp) RuntimeEnvironment.getApplication();
        app.setUserGuid("5d1c9a7e-0b1f-4d2a-9c55-3f7e2a1b0c01");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The drawer is found through the framework fragment manager, not the support one, and its
        // root view is the ListView itself.
        ListView drawer = (ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();

        pick(drawer, MainActivity.NAV_PROFIEL);
        // startsWith is used so that anything the page URL carries after the resource path does
        // not break the check.
        assertTrue(pageUrl(main).startsWith(app.getUrlHost() + app.getString(R.string.fundrunner_profiel_url)));
        pick(drawer, MainActivity.NAV_VOORDEEL);
        assertTrue(pageUrl(main).startsWith(app.getUrlHost() + app.getString(R.string.fundrunner_voordeel_url)));
        pick(drawer, MainActivity.NAV_INFORMATIE);
        assertTrue(pageUrl(main).startsWith(app.getUrlHost() + app.getString(R.string.fundrunner_informatie_url)));
        // a link followed on that page, then home: Back is not spent on the page that is gone
        WebView page = main.findViewById(R.id.shared_browser_webview);
        // Two entries are pushed into the shadow's history, the loaded page and a page reached by
        // a link, which makes canGoBack true before home is picked.
        shadowOf(page).pushEntryToHistory(shadowOf(page).getLastLoadedUrl());
        shadowOf(page).pushEntryToHistory(app.getUrlHost() + "/inapp/informatie/faq");
        assertTrue(page.canGoBack());
        pick(drawer, MainActivity.NAV_HOME);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fundrunner_fragment_container) instanceof MainStartFragment);
        // Back is sent straight to the activity's key handler. The old web view is still held in a
        // variable here, so a zero count of goBack calls on its shadow is what the check can
        // observe.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, shadowOf(page).getGoBackInvocations());

        // a replace with animations keeps off the back stack when asked to
        int entries = main.getSupportFragmentManager().getBackStackEntryCount();
        // Back stack entries are counted before and after the replace, and the looper is idled so
        // the transaction has run. An unchanged count shows that the false flag kept the replace
        // off the stack.
        main.replaceFragment(R.id.fundrunner_fragment_container, new MainStartFragment(), R.anim.fragment_slide_in_from_right,
                R.anim.fragment_slide_out_left, R.anim.fragment_slide_in_from_left, R.anim.fragment_slide_out_right, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(entries, main.getSupportFragmentManager().getBackStackEntryCount());

        // Unlike the web pages, the activity row starts the wizard activity instead of swapping a
        // fragment.
        pick(drawer, MainActivity.NAV_ACTIVITY);
        assertEquals(FundrunnerWizardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // RoboMenuItem fakes a menu item that carries only the settings id, which is enough for
        // the activity's menu handler.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgotPasswordAndEditProfileOpenTheirPages() {
        // Each intent carries one boolean extra. The loaded page is checked by how its URL ends or
        // what it contains, not by the full URL.
        Intent forgot = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.INTENT_FORGOT_PASSWORD, true);
        assertTrue(pageUrl(Robolectric.buildActivity(MainActivity.class, forgot).setup().get()).endsWith("/inapp/account/passwordrecovery"));
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.INTENT_EDIT_PROFILE, true);
        assertTrue(pageUrl(Robolectric.buildActivity(MainActivity.class, edit).setup().get()).contains("/inapp/profiel/edit"));
    }
}
