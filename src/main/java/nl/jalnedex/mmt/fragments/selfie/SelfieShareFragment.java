/*
 * Shows a captured selfie combined with a chosen overlay, writes the combined image to a new file,
 * and lets the user share it through a chooser and optionally upload it to the event media
 * service. newInstance packs the photo file, overlay bitmap, overlay index, camera id, image
 * parameters and capture time into the arguments, and onCreateView reads them back, wires the
 * buttons and starts a background task that receives the image view, the overlay, the decoded
 * photo and the output file. Share and Done both upload when the switch is on, and a shared flag
 * stops a second upload while one is running or after one succeeded. Back, from the toolbar or the
 * hardware key, swaps this fragment for the camera's confirm screen, passing the original photo
 * and the carried state.
 */
package nl.jalnedex.mmt.fragments.selfie;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.desmond.squarecamera.ImageParameters;

import java.io.File;
import java.text.SimpleDateFormat;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.activities.SelfieActivity;
import nl.jalnedex.mmt.api.EventMediaServiceApi;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.jalnedex.mmt.fragments.selfie.camera.MmtOverlayCameraFragment;
import nl.jalnedex.mmt.util.BitMapUtils;
import nl.jalnedex.mmt.util.FileUtil;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.util.ShareHelper;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;

public class SelfieShareFragment extends BaseFragment
{
    private static final String TAG = SelfieShareFragment.class.getSimpleName();

    /**
     * Keys for the arguments Bundle, written in newInstance and read back in onCreateView.
     */
    private static final String EXTRA_PICTURE = "picture";
    private static final String EXTRA_OVERLAY = "overlay";
    private static final String EXTRA_OVERLAY_INDEX = "overlayIndex";
    private static final String EXTRA_CAMERA = "cameraId";
    private static final String EXTRA_IMAGE_PARAMS = "imgParams";
    private static final String EXTRA_TIME = "ttime";

    /**
     * The original camera picture, kept so goBack can hand it to the confirm screen.
     */
    private File mPicFile;
    /**
     * Output file for the combined image; it stays null when there is no overlay, and then both
     * sharing and uploading do nothing.
     */
    private File mOverlayImgFile;
    private Bitmap mSelectedOverlay;
    private ImageView mPicture;
    private SwitchCompat mSwitch;
    private Button mShareBtn;
    private Button mDoneBtn;
    /**
     * The overlay index, camera id and imageParameters are only carried through to goBack.
     */
    private int mOverlayIndex;
    /**
     * Capture time in epoch milliseconds, sent as the captureTime form field.
     */
    private long mTime;
    private int mCameraId;
    private ImageParameters imageParameters;
    /**
     * Handle returned by uploadSelfie; it is non-null once any upload has started.
     */
    private Call<GenericModel> uploadSelfieCall;
    private boolean selfieHasBeenUploaded;

    /**
     * The photo goes into the arguments as a Serializable File and the overlay as a Parcelable
     * Bitmap.
     */
    public static SelfieShareFragment newInstance(File pictureTaken, Bitmap selectedOverlay, int selectedOverlayIndex, int cameraId, ImageParameters imageParameters, long time) {
        SelfieShareFragment f = new SelfieShareFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_PICTURE, pictureTaken);
        args.putParcelable(EXTRA_OVERLAY, selectedOverlay);
        args.putInt(EXTRA_OVERLAY_INDEX, selectedOverlayIndex);
        args.putInt(EXTRA_CAMERA, cameraId);
        args.putParcelable(EXTRA_IMAGE_PARAMS, imageParameters);
        args.putLong(EXTRA_TIME, time);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps fields such as the upload flag across a configuration
        // change, but onCreateView still runs again and generates the combined image into a new
        // file.
        setRetainInstance(true);
        this.setHasOptionsMenu(true);

        AnalyticsWrapper.reportStartScreen("Selfie share fragment");
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if(uploadSelfieCall != null && !getActivity().isChangingConfigurations())
        {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selfie_share, container, false);

        Bundle args = getArguments();

        // Without arguments the fields keep their defaults, so mSelectedOverlay is null and
        // createOverlayPicture does nothing.
        if (args != null) {
            mPicFile = (File) args.getSerializable(EXTRA_PICTURE);
            mSelectedOverlay = args.getParcelable(EXTRA_OVERLAY);
            mOverlayIndex = args.getInt(EXTRA_OVERLAY_INDEX);
            mCameraId = args.getInt(EXTRA_CAMERA);
            imageParameters = args.getParcelable(EXTRA_IMAGE_PARAMS);
            mTime = args.getLong(EXTRA_TIME);
        }

        mPicture = view.findViewById(R.id.confirm_picture);
        mSwitch = view.findViewById(R.id.confirm_switch);
        mShareBtn = view.findViewById(R.id.share_picture);
        mDoneBtn = view.findViewById(R.id.done_picture);

        // setupListeners and createOverlayPicture need the views found above; the task draws into
        // mPicture.
        setupListeners();

        createOverlayPicture();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // Handle the back button in the ActionBar
        if (item.getItemId() == android.R.id.home) {
            goBack();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public Toolbar getToolbar()
    {
        // Returns null before the view is created or after it is destroyed.
        View view = this.getView();
        return view != null
                ? view.findViewById(R.id.shared_toolbar)
                : null;
    }

    @Override
    public String getActionBarTitle()
    {
        return getString(R.string.selfie_share_title);
    }

    @Override
    public int getActionBarConfig()
    {
        return BaseActivity.ACTION_BAR_CUSTOM;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((SelfieActivity)getActivity()).hideStatusBar(false);

        // The root view takes focus so that its key listener receives the hardware back key.
        View view = getView();
        if(view != null)
        {
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Only the key-up is handled; the key-down returns false and passes on, and
                    // consuming the up keeps it from reaching the activity's own back handling.
                    if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK )
                    {
                        goBack();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    private void setupListeners() {

        mShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                AnalyticsWrapper.sendButtonPressEvent(getString(R.string.selfie_share_title));
                // The upload is started first, but the chooser opens whether or not an upload
                // happened or was skipped.
                if (mSwitch.isChecked())
                    uploadPictureToServer();

                // With no overlay there is no combined file, so nothing is shared.
                if (mOverlayImgFile != null)
                {
                    Intent shareIntent = ShareHelper.createShareImageIntent(mOverlayImgFile);
                    startActivity(Intent.createChooser(shareIntent,
                            getString(R.string.selfie_share_title)));
                }
            }
        });


        mDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                AnalyticsWrapper.sendButtonPressEvent("Selfie share is " + getString(R.string.done));
                if (mSwitch.isChecked())
                    uploadPictureToServer();

                // The activity finishes right after the upload is started, without waiting for its
                // result.
                getActivity().finish();
            }
        });

    }

    private void createOverlayPicture()
    {
        // A combined image is only produced when an overlay was chosen.
        if (mSelectedOverlay != null) {

            // Each call creates a new file in the activity's selfie directory.
            mOverlayImgFile = FileUtil.generatePicturesFile(((SelfieActivity)getActivity()).getSelfieDirectory());

            // The photo is decoded with the overlay's width and height as the target size, and the
            // task gets the view, overlay, photo bitmap and output file.
            new MmtOverlayCameraFragment.BitmapWorkerTask(mPicture,
                    mSelectedOverlay,
                    BitMapUtils.decodeSampledBitmapFromFile(mPicFile, mSelectedOverlay.getWidth(), mSelectedOverlay.getHeight()),
                    mOverlayImgFile).execute();
        }
    }

    private void uploadPictureToServer()
    {
        // Without a combined file there is nothing to upload.
        if (mOverlayImgFile != null)
        {
            // Share and Done can both trigger an upload. This flag is set when the upload starts
            // and cleared if it fails or the server rejects it, so only then does a press upload
            // again.
            if (selfieHasBeenUploaded)
            {
                Log.d(TAG, "Already uploaded selfie to server, not doing it again.");
                return;
            }
            // create RequestBody instance from file
            RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), mOverlayImgFile);
            // MultipartBody.Part is used to send also the actual file name
            MultipartBody.Part partPicture = MultipartBody.Part.createFormData("picture", mOverlayImgFile.getName(), requestFile);

            // SimpleDateFormat.format accepts the long as a Number and treats it as epoch
            // milliseconds, using the default locale and time zone.
            String dateTimeString = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(mTime);

            MultipartBody.Part partTime = MultipartBody.Part.createFormData("captureTime", dateTimeString);

            // Set before the request is sent, so a second press while it is running returns early.
            selfieHasBeenUploaded = true;
            uploadSelfieCall = EventMediaServiceApi.uploadSelfie(mApp.getEventId(), partTime, partPicture, new ApiCallback<GenericModel>()
            {
                @Override
                public void onSuccess(GenericModel body)
                {
                    // A response with IsOk false clears the flag, so a later press uploads again.
                    if (body.IsOk)
                    {
                        Log.d(TAG, "Successfully uploaded selfie image to the server");
                    }
                    selfieHasBeenUploaded = body.IsOk;
                }

                @Override
                public void onFailure(Throwable error)
                {
                    Log.e(TAG, "Something went wrong uploading the picture", error);
                    // A transport failure clears the flag, so the next Share or Done press
                    // retries.
                    selfieHasBeenUploaded = false;
                }
            });
        }
    }

    /**
     * Replaces this fragment with the confirm instance of the camera fragment, tagged
     * "ConfirmFragment", rebuilt from the original photo rather than the combined one.
     */
    private void goBack()
    {
        ((SelfieActivity)getActivity()).replaceFragment(R.id.fragment_container,
                SelfieCameraFragment.newConfirmInstance(mPicFile, mOverlayIndex, mCameraId, imageParameters, mTime),
                R.anim.fragment_slide_in_from_right, R.anim.fragment_slide_out_from_left, false, "ConfirmFragment");
    }
}
