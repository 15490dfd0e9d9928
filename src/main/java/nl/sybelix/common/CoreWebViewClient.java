package nl.sybelix.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps http(s) pages in the WebView and hands every other link (mailto:, tel:, market:, intent
 * schemes of other apps) to the app that handles it. The activity may be null; the WebView's own
 * context then starts the other app.
 */
public class CoreWebViewClient extends WebViewClient {

    private static final String TAG = "CoreWebViewClient";
    private final Activity mActivity;

    public CoreWebViewClient(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (scheme.equals("http") || scheme.equals("https") || scheme.equals("about") || scheme.equals("data")
                || scheme.equals("javascript") || scheme.length() == 0) {
            return false;
        }

        Context context = mActivity != null ? mActivity : view.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app for " + url);
        }
        return true;
    }
}
