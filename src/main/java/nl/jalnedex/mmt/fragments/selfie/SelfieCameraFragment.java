/*
 * Runs the selfie screen in one of two states, live camera preview or confirm-the-photo, and each
 * state is a separate instance of this fragment built from bundled arguments. onCreateView reads
 * the state, photo file, overlay index, camera id and time from the arguments. onViewCreated then
 * finds the views, wires the listeners and overlay pager, starts fetching the event's overlays and
 * finally applies the state through changeMode. Taking a photo or picking one from the gallery
 * replaces this fragment with a confirm instance. Confirming hands the photo file and the
 * displayed overlay bitmap to the share fragment, while back returns to camera state or finishes
 * the activity. Overlay selection is kept in step between the image slider and the ViewPager in
 * both directions.
 */
package nl.jalnedex.mmt.fragments.selfie;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.desmond.squarecamera.ImageParameters;

import java.io.File;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.activities.SelfieActivity;
import nl.jalnedex.mmt.api.EventMediaServiceApi;
import nl.jalnedex.mmt.api.models.selfie.EventMediaModel;
import nl.jalnedex.mmt.ui.adapters.SelfiePagerAdapter;
import nl.jalnedex.mmt.ui.controls.MmtImageSlider;
import nl.jalnedex.mmt.util.BitMapUtils;
import nl.jalnedex.mmt.util.FileUtil;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.picasso.PicassoWrapper;

import retrofit2.Call;

public class SelfieCameraFragment extends BaseCameraFragment implements MmtImageSlider.OnSelectOverlayImageListener {
    /**
     * Values for mFragmentState, stored under EXTRA_VIEW_TYPE and checked by every button handler
     * to decide what a press means.
     */
    public static final int STATE_CAMERA = 0;
    public static final int STATE_CONFIRM = 1;
    /**
     * Bundle keys shared by newInstance, which writes them, and onCreateView, which reads them
     * back.
     */
    private static final String EXTRA_TIME = "time";
    private static final String EXTRA_CAMERA = "cameraId";
    private static final String EXTRA_IMAGE_PARAMS = "imgParams";
    private static final String EXTRA_PHOTO_FILE = "bit";
    private static final String EXTRA_VIEW_TYPE = "type";
    private static final String EXTRA_INDEX = "index";
    /**
     * Request code for the gallery chooser; onActivityResult ignores any other code.
     */
    private static final int REQUEST_PHOTOS = 1212;

    protected MmtImageSlider mImageSlider;
    private ImageView mFindPicBtn;
    private ImageView mSwitchCameraBtn;
    private ImageView mTakePicBtn;
    protected ImageView mPictureTaken;
    private ImageButton mBackBtn;
    protected FrameLayout mPreviewStack;
    private SelfiePagerAdapter mAdapter;
    private ViewPager mViewPager;

    /**
     * Starts in camera state and is overwritten from the arguments in onCreateView, then again by
     * changeMode.
     */
    private int mFragmentState = STATE_CAMERA;
    /**
     * Capture time in milliseconds: the current clock for a camera shot, or the file's
     * last-modified time for a gallery pick. It is passed on to the confirm and share fragments.
     */
    private long mTime;
    private File mFile;
    /**
     * Overlay to preselect once overlays load; -1 when the argument is missing, which skips the
     * preselection.
     */
    private int mIndexSelectedOverlay;
    /**
     * Kept so onDestroyView can cancel a fetch whose callback would otherwise touch mViewPager and
     * mImageSlider after the view is gone.
     */
    private Call<EventMediaModel> loadOverlayCall;

    /**
     * The camera state has no photo yet, so the file is null and the time is 0.
     */
    public static SelfieCameraFragment newCameraInstance(int selectedOvlIndex, int cameraId,
                                                         ImageParameters imageParameters) {
        return newInstance(STATE_CAMERA, null, selectedOvlIndex, cameraId, imageParameters, 0L);
    }

    /**
     * The confirm state carries the photo file and its capture time so the next screen can use
     * them.
     */
    public static SelfieCameraFragment newConfirmInstance(File file, int selectedOvlIndex, int cameraId,
                                                          ImageParameters imageParameters, long time) {
        return newInstance(STATE_CONFIRM, file, selectedOvlIndex, cameraId, imageParameters, time);
    }

    /**
     * The photo file is stored under EXTRA_PHOTO_FILE and is null for the camera state. The time is 0
     * until a picture is taken or picked.
     */
    private static SelfieCameraFragment newInstance(int viewType, File photoFile, int selectedOvlIndex, int cameraId,
                                                    ImageParameters imageParameters, long time) {
        SelfieCameraFragment frag = new SelfieCameraFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_VIEW_TYPE, viewType);
        args.putSerializable(EXTRA_PHOTO_FILE, photoFile);
        args.putInt(EXTRA_INDEX, selectedOvlIndex);
        args.putInt(EXTRA_CAMERA, cameraId);
        args.putParcelable(EXTRA_IMAGE_PARAMS, imageParameters);
        args.putLong(EXTRA_TIME, time);

        frag.setArguments(args);
        return frag;
    }

    /**
     * Returning no toolbar and an empty title matches the hidden action bar this screen requests.
     */
    @Override
    public Toolbar getToolbar() {
        return null;
    }

    @Override
    public String getActionBarTitle() {
        return "";
    }

    @Override
    public int getActionBarConfig() {
        return BaseActivity.ACTION_BAR_HIDDEN;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_selfie_camera, container, false);
        Bundle args = getArguments();
        if (args != null) {
            mFragmentState = args.getInt(EXTRA_VIEW_TYPE);
            mFile = (File) args.getSerializable(EXTRA_PHOTO_FILE);
            // A missing index defaults to -1, meaning no overlay is preselected.
            mIndexSelectedOverlay = args.getInt(EXTRA_INDEX, -1);
            mCameraID = args.getInt(EXTRA_CAMERA);
            mTime = args.getLong(EXTRA_TIME);
            // Only the confirm state takes image parameters from the arguments; in camera state
            // the field keeps whatever value it already holds.
            if (mFragmentState == STATE_CONFIRM) {
                mImageParameters = args.getParcelable(EXTRA_IMAGE_PARAMS);
            }
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // setupUI assigns mPreviewView among the other views, so it is set before the base class's
        // onViewCreated runs.
        setupUI(view);
        super.onViewCreated(view, savedInstanceState);
        setupListeners();
        setupViewPager();
        loadSelfieOverlays();

        // Runs last because it needs every view found by setupUI and the listeners already in
        // place.
        changeMode(mFragmentState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops the overlay callback from running against views that no longer exist.
        if (loadOverlayCall != null) {
            loadOverlayCall.cancel();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from the gallery chooser is handled; cancelled or unrelated
        // results do nothing.
        if(requestCode == REQUEST_PHOTOS && resultCode == Activity.RESULT_OK){
            // The picked content URI is resolved to a file path; when it cannot be resolved, the
            // result is silently dropped.
            String selectedImagePath = FileUtil.getRealPathFromURI(getContext(), data.getData());
            if(selectedImagePath != null) {

                File file = new File(selectedImagePath);
                // A picked photo has no shutter moment, so the file's last-modified time stands in
                // as its capture time.
                mTime = file.lastModified();
                showConfirmFragment(file);
            }
        }

    }

    @Override
    public void onResume(){
        super.onResume();
        ((SelfieActivity)getActivity()).hideStatusBar(true);

        // Gives the root view focus so it receives hardware keys. Back is handled on key release
        // and consumed (true) so the activity does not also process it.
        View view = getView();
        if(view != null){
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ) {
                        goBack();
                        return true;
                    }else{
                        return false;
                    }
                }
            } );
        }
    }

    @Override
    public void onSelectImageListener(int position) {
        mViewPager.setCurrentItem(position, true);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // The photo is rotated to match the device orientation, saved into the activity's selfie
        // directory, and the saved file opens the confirm screen.
        super.onPictureTaken(data, camera);

        mTime = System.currentTimeMillis();

        int rotation = getPhotoRotation();
        Bitmap bitmap = rotatePicture(rotation, data);
        mFile = FileUtil.saveBitmapToDirectory(getContext(), ((SelfieActivity)getActivity()).getSelfieDirectory(), bitmap);
        showConfirmFragment(mFile);
    }

    private void setupUI(View view){
        mSwitchCameraBtn = view.findViewById(R.id.camera_switch);
        mTakePicBtn = view.findViewById(R.id.take_picture);
        mFindPicBtn = view.findViewById(R.id.find_picture);
        mPreviewStack = view.findViewById(R.id.preview_stack);
        mImageSlider = view.findViewById(R.id.selfie_image_slider);
        mPictureTaken = view.findViewById(R.id.picture_taken);
        mPreviewView = view.findViewById(R.id.camera_view);
        mViewPager = view.findViewById(R.id.overlay_view_pager);
        mBackBtn = view.findViewById(R.id.back_btn);
    }

    private void setupViewPager(){
        // bringToFront moves each view to the top of its parent's drawing order, keeping the
        // overlay pager and back button above the camera preview.
        mViewPager.bringToFront();
        mBackBtn.bringToFront();

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // Pager to slider: swiping to a page marks the matching overlay in the slider.
                mImageSlider.onOverlaySelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    private void setupListeners(){
        mSwitchCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event name depends on the state at the moment of the press.
                AnalyticsWrapper.sendButtonPressEvent(mFragmentState == STATE_CAMERA ? "selfie_switch_camera": "selfie_open_camera");

                if(mFragmentState == STATE_CAMERA){
                    switchCamera();
                }else if(mFragmentState == STATE_CONFIRM){
                    // The switch button is made invisible in confirm state, so this branch only
                    // logs.
                    Log.e(BaseCameraFragment.TAG, "Error: shouldn't happen");
                }
            }
        });

        mTakePicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsWrapper.sendButtonPressEvent(mFragmentState == STATE_CAMERA ? "selfie_camera_take_picture": "selfie_camera_confirm");

                if(mFragmentState == STATE_CAMERA){
                    takePicture();
                }else if(mFragmentState == STATE_CONFIRM){
                    // Finds the pager page whose tag equals the selected overlay index. It is null
                    // when no such page exists, for example when the overlays never loaded, and
                    // that case shows the no-internet toast.
                    View view = mViewPager.findViewWithTag(mImageSlider.getSelectedOverlayIndex());
                    if(view != null){
                        ImageView img = view.findViewById(R.id.image_view);
                        // The overlay on screen is turned into a bitmap and sent to the share
                        // screen with the photo file (mFile) and mTime.
                        Bitmap bitmap = BitMapUtils.drawableToBitmap(img.getDrawable());
                        showShareFragment(bitmap, mTime);
                    }else{
                        Toast.makeText(getActivity(), getString(R.string.selfie_no_internet), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        mFindPicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsWrapper.sendButtonPressEvent("selfie_open_photo_from_gallery");

                // Opens a chooser for any image; the result comes back through onActivityResult
                // with REQUEST_PHOTOS.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent,"Select Picture"), REQUEST_PHOTOS);
            }
        });

        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    /**
     * From the camera, back leaves the activity. From confirm, it returns to a fresh camera
     * instance, which drops the current photo.
     */
    private void goBack(){
        if(mFragmentState == STATE_CAMERA){
            getActivity().finish();
        }else{
            showCameraFragment();
        }
    }

    /**
     * Passes the currently selected overlay index so the new camera instance preselects the same
     * overlay.
     */
    private void showCameraFragment() {
        ((SelfieActivity)getActivity()).replaceFragment(R.id.fragment_container,
                newCameraInstance(mImageSlider.getSelectedOverlayIndex(), mCameraID, mImageParameters),
                R.anim.fragment_slide_in_from_left,
                R.anim.fragment_slide_out_right,
                false,
                "MmtOverlayCameraFragment");
    }

    /**
     * Replaces this fragment with a confirm instance carrying the photo, the current overlay
     * selection, camera id, image parameters and mTime. mTime must be set before this call.
     */
    private void showConfirmFragment(File photoFile){
        ((SelfieActivity)getActivity()).replaceFragment(R.id.fragment_container,
                newConfirmInstance(photoFile, mImageSlider.getSelectedOverlayIndex(), mCameraID, mImageParameters, mTime),
                R.anim.fragment_slide_in_from_right,
                R.anim.fragment_slide_out_from_left,
                false,
                "ConfirmFragment");
    }

    /**
     * The share fragment receives mFile rather than a parameter, so mFile must hold the photo.
     * That holds in confirm state, where it came from the arguments.
     */
    private void showShareFragment(Bitmap overlay, long time){
        ((SelfieActivity)getActivity()).replaceFragment(R.id.fragment_container,
                SelfieShareFragment.newInstance(mFile, overlay, mImageSlider.getSelectedOverlayIndex(), mCameraID, mImageParameters, time),
                R.anim.fragment_slide_in_from_right,
                R.anim.fragment_slide_out_from_left,
                false,
                "ShareFragment");
    }

    /**
     * Sets the state and adjusts the controls for it: camera shows the switch, gallery and live
     * preview, while confirm hides them and shows the captured picture.
     */
    private void changeMode(int mode){
        mFragmentState = mode;
        if (mode == STATE_CAMERA){
            mTakePicBtn.setImageResource(R.drawable.shot);
            mSwitchCameraBtn.setVisibility(View.VISIBLE);
            mFindPicBtn.setVisibility(View.VISIBLE);
            mPreviewView.setVisibility(View.VISIBLE);
            mPictureTaken.setVisibility(View.INVISIBLE);

            // Waits for the preview's first layout, then sizes the preview stack and overlay pager
            // to the preview dimensions in mImageParameters. The listener removes itself so it
            // runs only once. Devices older than Jelly Bean need the older removal method name.
            mPreviewView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewGroup.LayoutParams params = mPreviewStack.getLayoutParams();
                    params.height = mImageParameters.mPreviewHeight;
                    params.width = mImageParameters.mPreviewWidth;

                    params = mViewPager.getLayoutParams();
                    params.height = mImageParameters.mPreviewHeight;
                    params.width = mImageParameters.mPreviewWidth;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mPreviewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mPreviewView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });

        }else if (mode == STATE_CONFIRM){
            mTakePicBtn.setImageResource(R.drawable.confirm);
            mSwitchCameraBtn.setVisibility(View.INVISIBLE);
            mFindPicBtn.setVisibility(View.INVISIBLE);
            mPictureTaken.setVisibility(View.VISIBLE);
            mPreviewView.setVisibility(View.INVISIBLE);

            // Without a photo file, confirm state shows its controls but sizes and loads nothing.
            if(mFile == null){
                return;
            }

            // In confirm state the sizes come straight from mImageParameters read from the
            // arguments, so no layout wait is needed. The stack, pager and picture view all match
            // the preview dimensions, so the overlay lines up with the photo.
            ViewGroup.LayoutParams params = mPreviewStack.getLayoutParams();
            params.height = mImageParameters.mPreviewHeight;
            params.width = mImageParameters.mPreviewWidth;

            params = mViewPager.getLayoutParams();
            params.height = mImageParameters.mPreviewHeight;
            params.width = mImageParameters.mPreviewWidth;

            params = mPictureTaken.getLayoutParams();
            params.height = mImageParameters.mPreviewHeight;
            params.width = mImageParameters.mPreviewWidth;

            // Picasso loads the saved or picked file asynchronously into the picture view.
            PicassoWrapper.with(mContext).load(mFile).into(mPictureTaken);
        }

        // Reports the screen name for the current state: "Selfie camera" or "Selfie confirm".
        AnalyticsWrapper.reportStartScreen("Selfie " + (mode == STATE_CAMERA ? "camera": "confirm"));
    }

    private void loadSelfieOverlays() {
        // Fetches the overlays for the app's current event id and stores the call so it can be
        // cancelled.
        loadOverlayCall = EventMediaServiceApi.getSelfieOverlaysForEvent(mApp.getEventId(), new ApiCallback<EventMediaModel>() {
            @Override
            public void onSuccess(EventMediaModel overlaysModel) {
                // A response without Items leaves the pager without an adapter, so confirming then
                // finds no overlay page.
                if (overlaysModel.Items != null) {
                    mAdapter = new SelfiePagerAdapter(overlaysModel.Items);
                    mViewPager.setAdapter(mAdapter);
                    // The slider starts with the preselected index, and the pager is moved to the
                    // same index to match, since the pager does not receive it at setup.
                    mImageSlider.setupImageSlider(SelfieCameraFragment.this, overlaysModel.Items, mIndexSelectedOverlay);

                    if (mIndexSelectedOverlay != -1) {
                        onSelectImageListener(mIndexSelectedOverlay);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // A failure is only logged; the screen stays usable but without overlays.
                Log.e(TAG, error.toString());
            }
        });
    }
}
