package nl.jalnedex.mmt.fragments.selfie;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.desmond.squarecamera.ImageParameters;
import com.desmond.squarecamera.SquareCameraPreview;

import java.io.IOException;
import java.util.List;

import nl.jalnedex.mmt.fragments.BaseFragment;

/**
 * The camera under a square preview: opens the camera with the screen when its preview is shown,
 * hands it to the preview (mPreviewView, set by the subclass before onViewCreated), keeps the
 * preview's size in mImageParameters, switches between the cameras and takes pictures, which
 * arrive in onPictureTaken. The camera is released when the screen pauses.
 */
@SuppressWarnings("deprecation")
public abstract class BaseCameraFragment extends BaseFragment implements SurfaceHolder.Callback, Camera.PictureCallback {

    public static final String TAG = "BaseCameraFragment";

    /** Longest side of the pictures asked from the camera (they are cut square afterwards). */
    private static final int MAX_PICTURE_SIZE = 2048;

    protected int mCameraID;
    protected ImageParameters mImageParameters;
    protected SquareCameraPreview mPreviewView;

    private Camera mCamera;
    private SurfaceHolder mSurfaceHolder;
    private boolean mIsSafeToTakePhoto = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageParameters = new ImageParameters();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mImageParameters == null) {
            mImageParameters = new ImageParameters();
        }
        mImageParameters.mIsPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if (mPreviewView == null) {
            return;
        }
        mPreviewView.getHolder().addCallback(this);

        // Registered before any listener of the subclass, so its listeners read the filled sizes.
        mPreviewView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Sizes handed in (confirm screen) are kept: the photo was taken with them.
                if (mImageParameters.mPreviewWidth == 0 || mImageParameters.mPreviewHeight == 0) {
                    mImageParameters.mPreviewWidth = mPreviewView.getWidth();
                    mImageParameters.mPreviewHeight = mPreviewView.getHeight();
                    mImageParameters.mCoverWidth = mImageParameters.mCoverHeight = mImageParameters.calculateCoverWidthHeight();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mPreviewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mPreviewView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden preview (confirm screen) needs no camera.
        if (mPreviewView != null && mPreviewView.getVisibility() == View.VISIBLE) {
            openCamera();
        }
    }

    @Override
    public void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        startCameraPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
        mIsSafeToTakePhoto = false;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        mIsSafeToTakePhoto = true;
    }

    /**
     * Goes to the next camera (front and back on a usual device) and shows its preview.
     */
    protected void switchCamera() {
        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras < 2) {
            return;
        }
        mCameraID = (mCameraID + 1) % numberOfCameras;
        releaseCamera();
        openCamera();
    }

    /**
     * Takes a picture when the preview runs and no other picture is being taken.
     */
    protected void takePicture() {
        if (mCamera != null && mIsSafeToTakePhoto) {
            mIsSafeToTakePhoto = false;
            mCamera.takePicture(null, null, this);
        }
    }

    /**
     * How far the camera's picture has to be turned to stand upright on this screen, in degrees.
     */
    protected int getPhotoRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(mCameraID, info);
        } catch (RuntimeException e) {
            return 0;
        }
        int degrees = getDisplayDegrees();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation - degrees + 360) % 360;
        }
        return (info.orientation + degrees) % 360;
    }

    /**
     * The picture turned upright and cut square around the middle, as the square preview showed it.
     */
    protected Bitmap rotatePicture(int rotation, byte[] data) {
        if (data == null) {
            return null;
        }
        Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (picture == null) {
            return null;
        }
        int size = Math.min(picture.getWidth(), picture.getHeight());
        int left = (picture.getWidth() - size) / 2;
        int top = (picture.getHeight() - size) / 2;

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap result = Bitmap.createBitmap(picture, left, top, size, size, matrix, true);
        if (result != picture) {
            picture.recycle();
        }
        return result;
    }

    private void openCamera() {
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open(mCameraID);
        } catch (RuntimeException e) {
            // No camera, in use elsewhere or no permission: the gallery still works.
            Log.e(TAG, "Can't open camera " + mCameraID, e);
            mCamera = null;
            return;
        }
        if (mCamera == null) {
            return;
        }
        mPreviewView.setCamera(mCamera);
        startCameraPreview();
    }

    private void releaseCamera() {
        mIsSafeToTakePhoto = false;
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if (mPreviewView != null) {
            mPreviewView.setCamera(null);
        }
    }

    private void startCameraPreview() {
        if (mCamera == null || mSurfaceHolder == null) {
            return;
        }
        try {
            setDisplayOrientation();
            setupCameraParameters();
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
            mIsSafeToTakePhoto = true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Can't start the camera preview", e);
        }
    }

    private void setDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraID, info);
        int degrees = getDisplayDegrees();
        int displayOrientation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's preview is mirrored, which turns it the other way.
            displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            displayOrientation = (info.orientation - degrees + 360) % 360;
        }
        mImageParameters.mDisplayOrientation = displayOrientation;
        mImageParameters.mLayoutOrientation = degrees;
        mCamera.setDisplayOrientation(displayOrientation);
    }

    private void setupCameraParameters() {
        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size pictureSize = pickSize(parameters.getSupportedPictureSizes());
        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        }
        Camera.Size previewSize = pickSize(parameters.getSupportedPreviewSizes());
        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        mCamera.setParameters(parameters);
    }

    /**
     * The largest size whose longest side stays within MAX_PICTURE_SIZE, else the smallest one.
     */
    private static Camera.Size pickSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        Camera.Size best = null;
        Camera.Size smallest = null;
        for (Camera.Size size : sizes) {
            int area = size.width * size.height;
            if (smallest == null || area < smallest.width * smallest.height) {
                smallest = size;
            }
            if (Math.max(size.width, size.height) <= MAX_PICTURE_SIZE
                    && (best == null || area > best.width * best.height)) {
                best = size;
            }
        }
        return best != null ? best : smallest;
    }

    private int getDisplayDegrees() {
        if (getActivity() == null) {
            return 0;
        }
        WindowManager windowManager = getActivity().getWindowManager();
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
