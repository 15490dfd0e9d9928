/*
 * Maps each menu entry to a fixed integer code and back; the codes are not contiguous and one of
 * them is negative.
 */
package nl.jalnedex.core.ui;

import java.util.HashMap;
import java.util.Map;

public class Navigation {

    public enum MenuItems {
        EventInformation(2), EventAbout(-2), EventCourseMap(3), EventLatestUpdates(4), EventResults(5), LiveTracking(6), TrainingPlans(10), Workout(11), Facebook(12),
        Twitter(13), EventPhotos(14), EventVideos(15), Browser(16), RecordEventActivity(17), PersonalPhotosAndVideos(18), TakeSelfie(20), Leaderboards(21),
        Settings(22), Debug(101);

        private final int value;
        MenuItems(int value) { this.value = value; }

        private static Map<Integer, MenuItems> map = new HashMap<>();
        static { for (MenuItems item : values()) map.put(item.value, item); }
        /**
         * Looks up the entry for a code, for example 11 gives Workout; an unknown code returns
         * null instead of throwing like the name-based valueOf.
         */
        public static MenuItems valueOf(int menuItem) { return map.get(menuItem); }
    }

}
