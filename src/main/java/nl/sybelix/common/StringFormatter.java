package nl.sybelix.common;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Fills named placeholders in a text, e.g. "Welcome to {event}" with("event", "City Run") gives
 * "Welcome to City Run". Placeholders without a value stay as they are, and inserted values are
 * not searched for placeholders again.
 */
public class StringFormatter {

    private final String mTemplate;
    private final Map<String, Object> mValues = new HashMap<>();

    private StringFormatter(String template) {
        mTemplate = template;
    }

    public static StringFormatter from(String template) {
        return new StringFormatter(template);
    }

    public static StringFormatter fromResource(Context context, int resId) {
        return new StringFormatter(context.getString(resId));
    }

    public StringFormatter with(String key, Object value) {
        mValues.put(key, value);
        return this;
    }

    public String format() {
        if (mTemplate == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(mTemplate.length());
        int pos = 0;
        while (pos < mTemplate.length()) {
            int open = mTemplate.indexOf('{', pos);
            int close = open < 0 ? -1 : mTemplate.indexOf('}', open + 1);
            if (close < 0) {
                result.append(mTemplate, pos, mTemplate.length());
                break;
            }
            String key = mTemplate.substring(open + 1, close);
            if (mValues.containsKey(key)) {
                result.append(mTemplate, pos, open).append(String.valueOf(mValues.get(key)));
                pos = close + 1;
            } else {
                // Not ours (or a "{" inside the text): keep the "{" and look on after it.
                result.append(mTemplate, pos, open + 1);
                pos = open + 1;
            }
        }
        return result.toString();
    }

    @Override
    public String toString() {
        return format();
    }
}
