package nl.jalnedex.core.activity;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.sybelix.common.api.GsonHelper;
import nl.sybelix.common.api.models.ActivitySaveModel;
import nl.sybelix.common.api.models.fundrunner.FundrunnerSummary;

/**
 * Local backups of finished Fundrunner runs that are not posted yet, one JSON file per backup in
 * the app's files. A backup older than a day is no longer offered (the user is told to post
 * within 24 hours) and is thrown away.
 */
public class TijdBackupManager {
    private static final String MAP = "tijdbackups";
    private static final String EXTENSIE = ".json";
    private static final long MAX_LEEFTIJD_MS = 24L * 60 * 60 * 1000;

    /** Activity id of the wizard to the past participle in the share text ("5 km gelopen"). */
    public static final Map<Integer, String> sportMap = new HashMap<>();

    static {
        sportMap.put(1, "gelopen");
        sportMap.put(2, "gefietst");
        sportMap.put(5, "gewandeld");
        sportMap.put(6, "geskeelerd");
        sportMap.put(7, "geroeid");
        sportMap.put(8, "geschaatst");
        sportMap.put(11, "gezeild");
        sportMap.put(12, "geskied");
        sportMap.put(13, "gesnowboard");
        sportMap.put(50, "gereden");
        sportMap.put(51, "gegolfd");
        sportMap.put(52, "gewandeld");
    }

    private final BaseApplication mApp;
    private final Gson mGson = new GsonHelper().createGson();
    /** The backup read last and its id; a backup shown again is rewritten from it. */
    private ActivitySaveModel mGelezen;
    private String mGelezenId;

    public TijdBackupManager(BaseApplication app) {
        mApp = app;
    }

    private File getMap() {
        File map = new File(mApp.getFilesDir(), MAP);
        if (!map.isDirectory()) {
            map.mkdirs();
        }
        return map;
    }

    private File getBestand(String id) {
        return new File(getMap(), id + EXTENSIE);
    }

    /**
     * Writes a backup with the given share choices. For the run in the run data (after its start)
     * that is the run as it is now, under the run's backup id, made the first time. Without such a
     * run, it is the backup read last (with the changes made to it since), under its own id.
     */
    public void createBackup(boolean postToFacebook, boolean postToTwitter) {
        RunData runData = mApp.getRunData();
        ActivitySaveModel model;
        String id;
        if (runData.hasStarted() || mGelezen == null) {
            model = runDataToModel(postToFacebook, postToTwitter);
            if (runData.backupId == null) {
                runData.backupId = UUID.randomUUID().toString();
            }
            id = runData.backupId;
        } else {
            model = mGelezen;
            model.postToFacebook = postToFacebook;
            model.postToTwitter = postToTwitter;
            id = mGelezenId;
        }
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(getBestand(id)), "UTF-8");
            try {
                mGson.toJson(model, writer);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The ids of the backups younger than a day, oldest first. Older ones are deleted. */
    public List<String> getBackupIds() {
        File[] bestanden = getMap().listFiles();
        List<File> geldig = new ArrayList<>();
        long nu = System.currentTimeMillis();
        if (bestanden != null) {
            for (File bestand : bestanden) {
                if (!bestand.getName().endsWith(EXTENSIE)) continue;
                if (nu - bestand.lastModified() > MAX_LEEFTIJD_MS) {
                    bestand.delete();
                } else {
                    geldig.add(bestand);
                }
            }
        }
        Collections.sort(geldig, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.lastModified() < b.lastModified() ? -1 : (a.lastModified() == b.lastModified() ? a.getName().compareTo(b.getName()) : 1);
            }
        });
        List<String> ids = new ArrayList<>();
        for (File bestand : geldig) {
            String naam = bestand.getName();
            ids.add(naam.substring(0, naam.length() - EXTENSIE.length()));
        }
        return ids;
    }

    public boolean hasBackup() {
        return !getBackupIds().isEmpty();
    }

    /** Reads a backup; IOException when it is gone or not a backup. */
    public ActivitySaveModel readAndParseBackup(String id) throws IOException {
        Reader reader = new InputStreamReader(new FileInputStream(getBestand(id)), "UTF-8");
        ActivitySaveModel model;
        try {
            model = mGson.fromJson(reader, ActivitySaveModel.class);
        } catch (JsonParseException e) {
            throw new IOException("backup " + id + " is damaged", e);
        } finally {
            reader.close();
        }
        if (model == null) {
            throw new IOException("backup " + id + " is empty");
        }
        mGelezen = model;
        mGelezenId = id;
        return model;
    }

    public void discardBackup(String id) {
        if (id != null) {
            getBestand(id).delete();
        }
    }

    public void discardAllBackups() {
        File[] bestanden = getMap().listFiles();
        if (bestanden != null) {
            for (File bestand : bestanden) {
                bestand.delete();
            }
        }
    }

    /**
     * The run in the run data as it is posted: the wizard's choices, distance, running time and
     * start, the message typed on the save screen, and the sponsor texts shown with it.
     */
    public ActivitySaveModel runDataToModel(boolean postFacebook, boolean postTwitter) {
        RunData runData = mApp.getRunData();
        ActivitySaveModel model = new ActivitySaveModel();
        model.afstandInMeters = runData.getDistance();
        model.tijdInSecondes = runData.getRunningTime();
        model.startTijdUtc = runData.getStartTijd() == 0 ? null : new Date(runData.getStartTijd());
        model.postToFacebook = postFacebook;
        model.postToTwitter = postTwitter;
        String message = ActivityViewModel.getInstance().mDataViewModel.getFacebookMessage();
        model.messageCustomized = message != null && !message.isEmpty();
        model.facebookMessage = message;

        FundrunnerSummary summary = runData.hasInschrijving() ? runData.getInschrijving().FundrunnerSummary : null;
        if (summary != null) {
            if (summary.activiteitSummary != null) {
                model.activiteitId = summary.activiteitSummary.Id;
            }
            if (summary.goedDoelSummary != null) {
                model.goedDoelId = summary.goedDoelSummary.Id;
            }
            if (summary.campagneSummary != null) {
                model.campagneId = summary.campagneSummary.Id;
                model.campagneNaam = summary.campagneSummary.TagOnNaam;
                model.campagneOmschrijving = summary.campagneSummary.TagOnOmschrijving;
                model.campagneWebsite = summary.campagneSummary.TagOnWebsite;
                model.campagneLogoUrl = summary.campagneSummary.LogoUrl;
            }
        }
        return model;
    }
}
