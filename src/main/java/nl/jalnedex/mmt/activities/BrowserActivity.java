package nl.jalnedex.mmt.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.BrowserFragment;

/**
 * A web page outside the main screen (e.g. "find more events" of the event picker): hosts one
 * BrowserFragment, which brings its own toolbar. Back steps through the page's history first.
 */
public class BrowserActivity extends BaseActivity {

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_ADD_BURGER = "addBurger";

    public static void start(Context context, String title, String url, boolean addBurger) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_ADD_BURGER, addBurger);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity);

        // After recreation the FragmentManager restores the fragment itself.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            addFragment(R.id.browser_activity_container, BrowserFragment.newInstance(
                    intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_URL),
                    intent.getBooleanExtra(EXTRA_ADD_BURGER, false)));
        }
    }

    @Override
    public void onBackPressed() {
        Boolean handled = mKeyListener != null ? mKeyListener.onMenuBackDown() : null;
        if (handled == null || !handled) {
            finish();
        }
    }
}
