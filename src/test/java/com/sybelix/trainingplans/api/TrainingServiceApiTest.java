/*
 * A Robolectric test that calls TrainingServiceApi against the server rule while switching the
 * application's user guid. await() turns each callback into a plain return value by idling the
 * main looper until the callback answers or 30 seconds pass. Logged out, the plan is absent. With
 * the guid set, the test checks the plan, the 24 trainings and the first training's day and hour.
 */
package com.sybelix.trainingplans.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sybelix.trainingplans.testing.TrainingPlanTestApplication;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import nl.jalnedex.mmt.testing.StandInServerRule;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.SchemaDetailsModel;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * "My plan" and "my trainings" of the signed-in user against the stand-in training-plan server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TrainingPlanTestApplication.class)
public class TrainingServiceApiTest {

    private static final String SEED_GUID = "5d1c9a7e-0b1f-4d2a-9c55-3f7e2a1b0c01";

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void mySchemaAndTrainingsAreTheSignedInUsers() {
        TrainingPlanTestApplication app = (TrainingPlanTestApplication) RuntimeEnvironment.getApplication();

        // Before a guid is set, the call still succeeds, but the returned model has a null Schema.
        SchemaDetailsModel none = await(TrainingServiceApi::getMijnSchema);
        assertNull("logged out: no plan", none.Schema);

        app.setUserGuid(SEED_GUID);
        SchemaDetailsModel mine = await(TrainingServiceApi::getMijnSchema);
        assertEquals("10 km in 8 weeks", mine.Schema.Naam);
        assertNotNull(mine.Schema.StartDatum);

        StatistiekenVoorGebruikerModel trainings = await(TrainingServiceApi::getMijnTrainingen);
        // That is 8 × 3 entries, one for each of 3 trainings in each of 8 weeks.
        assertEquals(8 * 3, trainings.Inschrijvingen.size());
        StatistiekenVoorGebruikerModel.InschrijvingSamenvatting first = trainings.Inschrijvingen.get(0);
        assertTrue(first.Titel.startsWith("Week 1: "));
        // The date is read in UTC, so the 8 o'clock check does not depend on the machine's time
        // zone.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.setTime(first.Date);
        assertEquals(8, day.get(Calendar.HOUR_OF_DAY));
        assertTrue(first.Date.after(mine.Schema.StartDatum));
    }

    private interface Request<T> {
        /**
         * This matches methods such as getMijnSchema that take a callback and return the started
         * Call, so method references can be passed to await.
         */
        retrofit2.Call<T> start(ApiCallback<T> callback);
    }

    private static <T> T await(Request<T> request) {
        // One slot holds either the result or the error. A null result reads as no answer, so
        // await waits the full 30 seconds and then fails.
        AtomicReference<Object> answer = new AtomicReference<>();
        request.start(new ApiCallback<T>() {
            @Override
            public void onSuccess(T result) {
                answer.set(result);
            }

            @Override
            public void onFailure(Throwable error) {
                answer.set(error);
            }
        });
        long end = System.currentTimeMillis() + 30000;
        // Idling the main looper runs callbacks posted to it, and the 20 ms sleep lets work off
        // the main thread progress between rounds.
        while (answer.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // This fails both on timeout and on an error from onFailure, and puts the error in the
        // message.
        if (!(answer.get() != null && !(answer.get() instanceof Throwable))) {
            throw new AssertionError("no answer: " + answer.get());
        }
        @SuppressWarnings("unchecked")
        T result = (T) answer.get();
        return result;
    }
}
