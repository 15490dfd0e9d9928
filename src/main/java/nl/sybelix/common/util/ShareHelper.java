package nl.sybelix.common.util;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class ShareHelper {

    /**
     * An intent that shares the image file with any app that takes images; the caller wraps it in
     * a chooser.
     */
    public static Intent createShareImageIntent(File image) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
