/*
 * Tests for StringFormatter, which fills named {placeholders} in a template taken from a string
 * resource or a literal; values are given with with(name, value), and toString() or format()
 * return the filled text.
 */
package nl.sybelix.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringFormatterTest {

    @Test
    public void fillsTheNamedPlaceholdersOfAResourceTemplate() {
        String text = StringFormatter.fromResource(RuntimeEnvironment.getApplication(), R.string.social_share_description_live_tracking)
                .with("name", "Anna de Vries")
                .with("eventName", "City Run")
                .toString();

        assertEquals("Follow Anna de Vries live at City Run!", text);
    }

    @Test
    public void fillsEveryOccurrenceWithAnyValueAndLeavesOtherBracesAlone() {
        String text = StringFormatter.from("{x} of {y}; {x} again, {unknown} and { lone")
                .with("x", 2)
                .with("y", 3L)
                .format();

        assertEquals("2 of 3; 2 again, {unknown} and { lone", text);
    }

    @Test
    public void insertedValuesAreNotFilledAgain() {
        String text = StringFormatter.from("{terms} and {policy}")
                .with("terms", "<a href='x'>{policy}</a>")
                .with("policy", "privacy")
                .toString();

        // Inserted text is not searched again, so the value for terms keeps its {policy}, while
        // the template's own {policy} becomes privacy.
        assertEquals("<a href='x'>{policy}</a> and privacy", text);
    }
}
