package nl.jalnedex.mmt.fragments.selfie.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

/**
 * The overlay camera screen now lives on as SelfieCameraFragment (it still uses this name as its
 * fragment tag); what is left here is the merging of a photo with its overlay.
 */
public final class MmtOverlayCameraFragment {

    private MmtOverlayCameraFragment() {
    }

    /**
     * Merges photo and overlay in the background: the photo fills the overlay's size (cut to its
     * shape around the middle), the overlay is drawn on top, the result is written as a JPEG to the
     * given file and then shown in the image view (if that is still around).
     */
    public static class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private static final String TAG = "BitmapWorkerTask";

        private final WeakReference<ImageView> mImageViewReference;
        private final Bitmap mOverlay;
        private final Bitmap mPhoto;
        private final File mOutFile;

        public BitmapWorkerTask(ImageView imageView, Bitmap overlay, Bitmap photo, File outFile) {
            mImageViewReference = new WeakReference<>(imageView);
            mOverlay = overlay;
            mPhoto = photo;
            mOutFile = outFile;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            int width = mOverlay.getWidth();
            int height = mOverlay.getHeight();
            Bitmap merged = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(merged);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

            if (mPhoto != null) {
                canvas.drawBitmap(mPhoto, centerCrop(mPhoto.getWidth(), mPhoto.getHeight(), width, height), new Rect(0, 0, width, height), paint);
            }
            canvas.drawBitmap(mOverlay, 0, 0, paint);

            OutputStream out = null;
            try {
                out = new FileOutputStream(mOutFile);
                merged.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                Log.e(TAG, "Could not write " + mOutFile, e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return merged;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = mImageViewReference.get();
            if (imageView != null && bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }

        /**
         * The part of a srcWidth x srcHeight picture with the target's proportions, around the middle.
         */
        private static Rect centerCrop(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
            float scale = Math.max((float) dstWidth / srcWidth, (float) dstHeight / srcHeight);
            int cropWidth = Math.round(dstWidth / scale);
            int cropHeight = Math.round(dstHeight / scale);
            int left = (srcWidth - cropWidth) / 2;
            int top = (srcHeight - cropHeight) / 2;
            return new Rect(left, top, left + cropWidth, top + cropHeight);
        }
    }
}
