/*
 * Checks that TijdBackupManager writes a stopped run to a JSON file under files/tijdbackups, named
 * by the run's backup id. The file is read back as an ActivitySaveModel holding distance,
 * registration ids, message and share flags. The two booleans of createBackup become
 * postToFacebook and postToTwitter, and backing up the same run again replaces the file instead of
 * adding one. The second test writes a backup after RunData is reset, shows that a damaged file
 * fails with IOException, and ages a file past a day so that hasBackup deletes it. State lives in
 * the shared application and the ActivityViewModel singleton, so tearDown resets both.
 */
package nl.jalnedex.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.testing.CoreTestApplication;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.sybelix.common.api.models.ActivitySaveModel;
import nl.sybelix.common.api.models.fundrunner.ActiviteitSummary;
import nl.sybelix.common.api.models.fundrunner.CampagnesModel;
import nl.sybelix.common.api.models.fundrunner.GoedeDoelenModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Local backups of a finished Fundrunner run until it is posted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApplication.class)
public class TijdBackupManagerTest {
    private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
    /**
     * Taken from the application, so it works on the same RunData the tests fill.
     */
    private final TijdBackupManager backups = app.getBackupManager();

    @After
    public void tearDown() {
        // The view-model singleton and the run data outlive a test; without this reset a message
        // or a run would leak into the next test.
        ActivityViewModel.getInstance().mDataViewModel.reset();
        app.getRunData().reset();
    }

    /**
     * Builds a run with activity 1, charity 7 and campaign 42 and two GPS fixes 0.001° of latitude
     * apart, about 111 m, then stops it.
     */
    private void eenGestopteRun() {
        RunData run = app.getRunData();
        Inschrijving inschrijving = new Inschrijving();
        inschrijving.FundrunnerSummary.activiteitSummary = new ActiviteitSummary();
        inschrijving.FundrunnerSummary.activiteitSummary.Id = 1;
        inschrijving.FundrunnerSummary.goedDoelSummary = new GoedeDoelenModel.GoedDoelSummary();
        inschrijving.FundrunnerSummary.goedDoelSummary.Id = 7;
        inschrijving.FundrunnerSummary.campagneSummary = new CampagnesModel.CampagneSummary();
        inschrijving.FundrunnerSummary.campagneSummary.Id = 42;
        inschrijving.FundrunnerSummary.campagneSummary.TagOnNaam = "Bakkerij Jansen";
        run.setInschrijving(inschrijving);
        run.start();
        run.addLocation(fix(52.0));
        run.addLocation(fix(52.001));
        run.stop();
    }

    private static Location fix(double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(5.0);
        l.setTime(SystemClock.elapsedRealtime());
        return l;
    }

    @Test
    public void aBackupIsMadeFoundReadAndDiscarded() throws IOException {
        assertFalse(backups.hasBackup());
        eenGestopteRun();
        ActivityViewModel.getInstance().mDataViewModel.setFacebookMessage("Gelopen voor het goede doel");

        // A stopped run is needed; createBackup writes it and gives the run its backup id.
        backups.createBackup(true, false);
        assertTrue(backups.hasBackup());
        String id = app.getRunData().getBackupId();
        assertNotNull(id);
        // One file per run, listed under the run's id.
        assertEquals(1, backups.getBackupIds().size());
        assertEquals(id, backups.getBackupIds().get(0));

        ActivitySaveModel backup = backups.readAndParseBackup(id);
        assertEquals(app.getRunData().getDistance(), backup.afstandInMeters, 0.001);
        assertTrue(backup.afstandInMeters > 100);
        assertEquals(1, backup.activiteitId);
        assertEquals(7, backup.goedDoelId);
        assertEquals(Integer.valueOf(42), backup.campagneId);
        assertEquals("Bakkerij Jansen", backup.campagneNaam);
        assertEquals("Gelopen voor het goede doel", backup.facebookMessage);
        // The message comes from the view model; the two share flags come from the arguments of
        // createBackup.
        assertTrue(backup.messageCustomized && backup.postToFacebook && !backup.postToTwitter);

        // a new backup of the same run replaces it
        backups.createBackup(false, true);
        assertEquals(1, backups.getBackupIds().size());
        assertTrue(backups.readAndParseBackup(id).postToTwitter);

        backups.discardBackup(id);
        assertFalse(backups.hasBackup());
        try {
            backups.readAndParseBackup(id);
            // A missing backup throws IOException rather than returning a value.
            fail("a discarded backup cannot be read");
        } catch (IOException expected) {
        }
    }

    @Test
    public void aBackupShownAfterARestartIsRewrittenFromItselfAndExpiresAfterADay() throws IOException {
        eenGestopteRun();
        backups.createBackup(false, false);
        String id = app.getRunData().getBackupId();
        double afstand = app.getRunData().getDistance();
        // the app starts again: no run in the run data
        app.getRunData().reset();

        ActivitySaveModel data = backups.readAndParseBackup(backups.getBackupIds().get(0));
        data.facebookMessage = "Zelf geschreven";
        data.messageCustomized = true;
        backups.discardAllBackups();
        // Although every file was discarded, this call writes one under the same id, with the
        // distance and the edited message, as the asserts show.
        backups.createBackup(true, true);

        assertEquals(id, backups.getBackupIds().get(0));
        ActivitySaveModel opnieuw = backups.readAndParseBackup(id);
        assertEquals(afstand, opnieuw.afstandInMeters, 0.001);
        assertEquals("Zelf geschreven", opnieuw.facebookMessage);
        assertTrue(opnieuw.postToFacebook && opnieuw.postToTwitter && opnieuw.messageCustomized);

        File map = new File(app.getFilesDir(), "tijdbackups");
        File kapot = new File(map, "kapot.json");
        try (FileWriter w = new FileWriter(kapot)) {
            // Truncated JSON, so parsing must fail.
            w.write("{\"afstandInMeters\": [");
        }
        try {
            backups.readAndParseBackup("kapot");
            fail("a damaged backup is an IOException");
        } catch (IOException expected) {
        }
        // The damaged file is removed so that hasBackup below sees only the run's backup.
        kapot.delete();

        // Dated 25 hours back, past the one-day limit.
        assertTrue(new File(map, id + ".json").setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000));
        assertFalse("older than a day is not offered", backups.hasBackup());
        // hasBackup also deletes the expired file.
        assertFalse(new File(map, id + ".json").exists());
    }
}
