/*
 * Checks that the current event id is 0 before any is chosen, that the last id given to
 * setCurrentMultiEventId becomes current, and that the visited ids hold each chosen id once,
 * however often it is chosen.
 */
package nl.jalnedex.mmt.util.settings;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiEventSettingsHelperTest {

    @Test
    public void choosingAnEventKeepsItAsCurrentAndRemembersEachVisitOnce() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(0, MultiEventSettingsHelper.getCurrentEventId(context));

        MultiEventSettingsHelper.setCurrentMultiEventId(context, 12);
        MultiEventSettingsHelper.setCurrentMultiEventId(context, 7);
        MultiEventSettingsHelper.setCurrentMultiEventId(context, 12);

        assertEquals(12, MultiEventSettingsHelper.getCurrentEventId(context));
        assertEquals(new HashSet<>(Arrays.asList(12, 7)),
                new HashSet<>(MultiEventSettingsHelper.getVisitedEventIdsFromSettings(context)));
        // The set comparison above hides duplicates, so this size check is what proves 12 was not
        // stored twice.
        assertEquals(2, MultiEventSettingsHelper.getVisitedEventIdsFromSettings(context).size());
    }
}
