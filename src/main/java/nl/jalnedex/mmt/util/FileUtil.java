package nl.jalnedex.mmt.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Picture files of the selfie screens.
 */
public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * The file path behind a picked picture: the path of a file uri, or the data column of a media
     * store entry. Null when the provider does not give a file (many cloud providers).
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column >= 0) {
                    path = cursor.getString(column);
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "No file path for " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Writes the bitmap as a JPEG to a new file in the directory and lets the media scanner know
     * of it. Null when it could not be written.
     */
    public static File saveBitmapToDirectory(Context context, File directory, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        File file = generatePicturesFile(directory);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "Could not write " + file, e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        if (context != null) {
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
        }
        return file;
    }

    /**
     * A new, not yet existing file name in the directory (made when missing), named after the
     * moment, e.g. "IMG_20170409_083000.jpg", with a number added when that name is taken.
     */
    public static File generatePicturesFile(File directory) {
        if (!directory.exists() && !directory.mkdirs()) {
            Log.w(TAG, "Could not make " + directory);
        }
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(directory, name + ".jpg");
        for (int i = 1; file.exists(); i++) {
            file = new File(directory, name + "_" + i + ".jpg");
        }
        return file;
    }
}
