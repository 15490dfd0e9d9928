/*
 * Robolectric tests that drive FundrunnerWizardActivity against the server of StandInServerRule.
 * The main path picks the first row of the activity, charity and sponsor lists in that order, and
 * each pick shows the next list. It then checks that the choices are held in the app's run data
 * and shown in the summary, and that start finishes the wizard with RESULT_OK. Other tests cover
 * reused list rows, a start without a user GUID, server answers or failures that arrive after the
 * wizard is destroyed, and replaceFragment without the back stack.
 */
package nl.norbero.fundrunner.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import nl.jalnedex.core.activity.Inschrijving;
import nl.jalnedex.mmt.testing.StandInServerRule;
import nl.norbero.fundrunner.FundrunnerApp;
import nl.norbero.fundrunner.plugin.activities.FundrunnerWizardActivity;
import nl.norbero.fundrunner.plugin.api.FundrunnerApiClient;
import nl.norbero.fundrunner.plugin.fragments.SamenvattingFragment;
import nl.norbero.fundrunner.plugin.fragments.SelectActiviteitFragment;
import nl.norbero.fundrunner.testing.FundRunnerTestRunner;
import nl.sybelix.common.api.models.fundrunner.ActiviteitSummary;
import nl.sybelix.common.api.models.fundrunner.CampagnesModel;
import nl.sybelix.common.api.models.fundrunner.FundrunnerSummary;
import nl.sybelix.common.api.models.fundrunner.GoedeDoelenModel;
import nl.sybelix.common.util.MoneyFormatter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start-activity wizard: activity, charity and sponsor from the server, then the reservation. */
@RunWith(FundRunnerTestRunner.class)
public class FundrunnerWizardTest {
    /** The seeded account of the stand-in server (data/accounts.json). */
    private static final String USER = "5d1c9a7e-0b1f-4d2a-9c55-3f7e2a1b0c01";

    /**
     * The wizard's lists and its reservation come from this rule's server; the failure test
     * reaches it through server.get() to stop it.
     */
    @Rule
    public StandInServerRule server = new StandInServerRule();

    /**
     * A new app is fetched in setUp for each test; a wizard counts as logged in only after
     * setUserGuid(USER) on it, which the logged-out test calls only after its first click.
     */
    private FundrunnerApp app;

    @Before
    public void setUp() throws Exception {
        // the client is made once per process with the app of that moment; each test has a new app
        java.lang.reflect.Field client = FundrunnerApiClient.class.getDeclaredField("instance");
        // Writing null into the static field makes the next use of FundrunnerApiClient build a new
        // client for this test's app; the null target object is ignored because the field is
        // static.
        client.setAccessible(true);
        client.set(null, null);
        app = (FundrunnerApp) RuntimeEnvironment.getApplication();
        // The GPS provider is switched on in Robolectric's LocationManager shadow before any
        // wizard is built, so a check for enabled GPS passes in every test.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Polls up to 1000 times, 20 ms apart (about 20 s), so that work off the main thread can
     * progress, and idles the main looper after each sleep so what that work posted runs; if done
     * is still false at the end, the assert fails with "timed out".
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits for the list's rows from the server and taps the first one; returns that row's item. */
    private static Object pickFirst(Activity wizard, int listId) throws InterruptedException {
        final ListView list = wizard.findViewById(listId);
        // The list is looked up only once, so a list that was not found stays null and the wait
        // ends in "timed out" rather than a NullPointerException.
        waitFor(() -> list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The row's item is read before the click, because the click moves the wizard on to its
        // next step.
        Object item = list.getAdapter().getItem(0);
        shadowOf(list).performItemClick(0);
        // Idling runs what the click posted, such as the switch to the next step, before the
        // caller looks for the next list.
        shadowOf(Looper.getMainLooper()).idle();
        return item;
    }

    @Test
    public void choicesAreShownInTheSummaryAndStartReservesThem() throws Exception {
        app.setUserGuid(USER);
        FundrunnerWizardActivity wizard = Robolectric.buildActivity(FundrunnerWizardActivity.class).setup().get();

        // The three picks must come in this order: each list is shown only after a row of the one
        // before it is tapped.
        ActiviteitSummary activiteit = (ActiviteitSummary) pickFirst(wizard, R.id.activiteit_listview);
        GoedeDoelenModel.GoedDoelSummary goedDoel = (GoedeDoelenModel.GoedDoelSummary) pickFirst(wizard, R.id.goede_doelen_listview);
        CampagnesModel.CampagneSummary campagne = (CampagnesModel.CampagneSummary) pickFirst(wizard, R.id.sponsor_listview);

        // Each pick is stored in the FundrunnerSummary of the Inschrijving held by the app's run
        // data.
        FundrunnerSummary chosen = app.getRunData().getInschrijving().FundrunnerSummary;
        assertEquals(activiteit.Id, chosen.activiteitSummary.Id);
        assertEquals(goedDoel.Id, chosen.goedDoelSummary.Id);
        assertEquals(campagne.Id, chosen.campagneSummary.Id);
        // After the third pick the summary shows the activity and charity names, and the sponsor's
        // price per kilometre in MoneyFormatter's format.
        assertEquals(activiteit.Naam, ((TextView) wizard.findViewById(R.id.list_item_activiteit_naam)).getText().toString());
        assertEquals(goedDoel.Naam, ((TextView) wizard.findViewById(R.id.list_item_goed_doel_naam)).getText().toString());
        assertEquals(MoneyFormatter.getFormattedEuroPerKm(campagne.KilometerPrijs, "per km"),
                ((TextView) wizard.findViewById(R.id.list_item_sponsor_details_per_kilometer)).getText().toString());

        // Start sends the reservation, and the wizard finishes only after the server has answered,
        // so the test waits on isFinishing rather than a fixed time.
        wizard.findViewById(R.id.button_start_activiteit).performClick();
        waitFor(wizard::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
    }

    /** Waits until the list's first row shows its logo; the loader waits for the row's first frame. */
    private static void waitForFirstLogo(ListView list, int logoId) throws InterruptedException {
        // Each round sleeps 20 ms and advances the main looper by 100 ms, so that the logo
        // loader's delayed posts run; 300 rounds allow up to 30 s of looper time.
        for (int i = 0; i < 300 && !(list.getChildCount() > 0 && ((ImageView) list.getChildAt(0).findViewById(logoId)).getDrawable() != null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(logoId)).getDrawable());
    }

    /** Draws the list's last entry into the view of its first row, as the list does with a recycled row. */
    private static View redrawFirstRowWithLast(ListView list) {
        // Passing the first row as convertView makes the adapter fill that same view with the last
        // entry.
        View row = list.getChildAt(0);
        list.getAdapter().getView(list.getAdapter().getCount() - 1, row, list);
        return row;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aRecycledRowShowsNothingOfTheEntryItShowedBefore() throws Exception {
        app.setUserGuid(USER);
        FundrunnerWizardActivity wizard = Robolectric.buildActivity(FundrunnerWizardActivity.class).setup().get();

        ListView activiteiten = wizard.findViewById(R.id.activiteit_listview);
        waitFor(() -> activiteiten.getChildCount() > 0);
        ((ArrayAdapter<ActiviteitSummary>) activiteiten.getAdapter()).add(new ActiviteitSummary());
        // The entry added just before is a new ActiviteitSummary with nothing set, so the reused
        // row must show an empty name and no logo rather than those of its earlier entry.
        View row = redrawFirstRowWithLast(activiteiten);
        assertEquals("", ((TextView) row.findViewById(R.id.list_item_activiteit_naam)).getText().toString());
        assertNull(((ImageView) row.findViewById(R.id.list_item_activiteit_logo)).getDrawable());

        // Picking an activity shows the charity list, and the pick further down shows the sponsor
        // list.
        pickFirst(wizard, R.id.activiteit_listview);
        GoedeDoelenModel.GoedDoelSummary doelZonderLogo = new GoedeDoelenModel.GoedDoelSummary();
        doelZonderLogo.Naam = "Buurthuis Oost";
        assertNoLogoAfterOneWithLogo(wizard.findViewById(R.id.goede_doelen_listview), R.id.list_item_goed_doel_logo, doelZonderLogo);

        pickFirst(wizard, R.id.goede_doelen_listview);
        CampagnesModel.CampagneSummary campagneZonderLogo = new CampagnesModel.CampagneSummary();
        campagneZonderLogo.Naam = "Kapsalon Knip";
        assertNoLogoAfterOneWithLogo(wizard.findViewById(R.id.sponsor_listview), R.id.list_item_sponsor_logo, campagneZonderLogo);
    }

    /** Once the list's first row shows a logo, that row redrawn with this entry (no logo) shows none. */
    @SuppressWarnings("unchecked")
    private static <T> void assertNoLogoAfterOneWithLogo(ListView list, int logoId, T withoutLogo) throws InterruptedException {
        // Waiting for a logo first makes sure the row had a drawable to lose; on a row that never
        // showed one, the null check would pass anyway.
        waitForFirstLogo(list, logoId);
        ((ArrayAdapter<T>) list.getAdapter()).add(withoutLogo);
        View row = redrawFirstRowWithLast(list);
        assertNull(((ImageView) row.findViewById(logoId)).getDrawable());
    }

    @Test
    public void startWhileLoggedOutShowsAnErrorAndReservesNothing() throws Exception {
        FundrunnerSummary summary = new FundrunnerSummary();
        summary.activiteitSummary = new ActiviteitSummary();
        summary.activiteitSummary.Id = 1;
        summary.activiteitSummary.Naam = "Hardlopen";
        summary.goedDoelSummary = new GoedeDoelenModel.GoedDoelSummary();
        summary.goedDoelSummary.Id = 3;
        summary.goedDoelSummary.Naam = "Dierenopvang Utrecht";
        summary.campagneSummary = new CampagnesModel.CampagneSummary();
        summary.campagneSummary.Id = 11;
        summary.campagneSummary.Naam = "Bakkerij De Molen";
        // The controller is kept so that this wizard can be taken through pause, stop and destroy
        // later.
        ActivityController<FundrunnerWizardActivity> controller = Robolectric.buildActivity(FundrunnerWizardActivity.class).setup();
        FundrunnerWizardActivity wizard = controller.get();
        Inschrijving inschrijving = new Inschrijving();
        inschrijving.FundrunnerSummary = summary;
        // The choices go into the run data before the summary fragment is shown, so it finds them
        // without any of the three lists being used.
        app.getRunData().setInschrijving(inschrijving);
        wizard.replaceFragment(R.id.fundrunner_plugin_fragment_container, new SamenvattingFragment());
        shadowOf(Looper.getMainLooper()).idle();

        // No user GUID is set on this test's new app, so start is answered with the not-logged-in
        // dialog.
        wizard.findViewById(R.id.button_start_activiteit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.dialog_starten_activiteit_niet_ingelogd), shadowOf(dialog).getMessage().toString());
        // Sleeping and idling again gives a late answer time to arrive; the wizard must still be
        // open, because nothing was reserved.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wizard.isFinishing());
        dialog.dismiss();

        // logged in, the wizard left before the reservation is answered: the answer changes nothing
        app.setUserGuid(USER);
        // This click does send the reservation, but the wizard is destroyed straight after, before
        // the answer comes in.
        wizard.findViewById(R.id.button_start_activiteit).performClick();
        controller.pause().stop().destroy();
        // The test passes if handling that late answer throws nothing.
        settle();
    }

    /** Lets the server's answers to the calls made so far arrive and be handled. */
    private static void settle() throws InterruptedException {
        // Always runs 25 rounds of a 20 ms sleep and a main-looper idle, about 500 ms in all;
        // unlike waitFor, it checks no condition.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void activitiesThatFailToLoadAfterTheWizardIsLeftChangeNothing() throws Exception {
        server.get().stop();
        try {
            // With the server stopped, loading the activities fails; the wizard is destroyed
            // before that failure is handled, and settle then lets it arrive.
            Robolectric.buildActivity(FundrunnerWizardActivity.class).create().start().stop().destroy();
            settle();
        } finally {
            StandInServerRule.start(); // back for the tests that follow in this JVM
        }
    }

    @Test
    public void replaceWithAnimationsKeepsOffTheBackStackWhenAsked() {
        FundrunnerWizardActivity wizard = Robolectric.buildActivity(FundrunnerWizardActivity.class).setup().get();
        // The last argument, false, keeps this transaction off the back stack, which the entry
        // count of 0 confirms.
        wizard.replaceFragment(R.id.fundrunner_plugin_fragment_container, new SelectActiviteitFragment(), R.anim.fragment_slide_in_from_right,
                R.anim.fragment_slide_out_left, R.anim.fragment_slide_in_from_left, R.anim.fragment_slide_out_right, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, wizard.getSupportFragmentManager().getBackStackEntryCount());
    }
}
