package nl.jalnedex.mmt.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.desmond.squarecamera.ImageParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.selfie.SelfieCameraFragment;

/**
 * The selfie screens: camera (with the event's overlays), confirm and share, one at a time in
 * fragment_container. Asks for the camera (and, on older Androids, storage) permission first; the
 * camera screen opens after the answer either way, as a picture can also come from the gallery.
 */
@SuppressWarnings("deprecation")
public class SelfieActivity extends BaseActivity {

    private static final int REQUEST_PERMISSIONS = 0x91;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selfie_activity);

        if (savedInstanceState == null) {
            String[] missing = getMissingPermissions();
            if (missing.length == 0) {
                showCamera();
            } else {
                ActivityCompat.requestPermissions(this, missing, REQUEST_PERMISSIONS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            showCamera();
        }
    }

    /**
     * Where taken and merged selfies are kept: the app's own pictures folder (no permission needed
     * from Android 4.4), or its files folder when there is no external storage.
     */
    public File getSelfieDirectory() {
        File pictures = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File base = pictures != null ? pictures : getFilesDir();
        File directory = new File(base, "selfies");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    private void showCamera() {
        replaceFragment(R.id.fragment_container,
                SelfieCameraFragment.newCameraInstance(0, getFrontCameraId(), new ImageParameters()),
                0, 0, false, "MmtOverlayCameraFragment");
    }

    private String[] getMissingPermissions() {
        List<String> needed = new ArrayList<>();
        needed.add(Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            needed.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Gallery pictures are read from their file path.
        needed.add(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.READ_MEDIA_IMAGES);
        List<String> missing = new ArrayList<>();
        for (String permission : needed) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[missing.size()]);
    }

    /**
     * A selfie starts on the front camera; without one, on the first camera.
     */
    private static int getFrontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            try {
                Camera.getCameraInfo(i, info);
            } catch (RuntimeException e) {
                continue;
            }
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return 0;
    }
}
