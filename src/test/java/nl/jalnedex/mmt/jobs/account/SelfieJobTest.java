package nl.jalnedex.mmt.jobs.account;

import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.idle;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.idleFor;
import static nl.jalnedex.mmt.jobs.home.testing.HomeDriver.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.activities.SelfieActivity;
import nl.jalnedex.mmt.fragments.selfie.SelfieCameraFragment;
import nl.jalnedex.mmt.fragments.selfie.SelfieShareFragment;
import nl.jalnedex.mmt.testing.StandInServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import standin.server.StandInServer;

/**
 * The selfie job from the home tile: a picture from the front camera or the gallery, under an
 * overlay from the server's list, shared and/or posted to the event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MmtApplication.class, shadows = SelfieJobTest.PhotoCamera.class)
public class SelfieJobTest {

    /**
     * One solid colour for both the camera shadow's picture and the gallery file, so either source
     * yields the same plain image.
     */
    private static final int PHOTO_COLOUR = Color.rgb(30, 90, 200);

    @Rule
    public StandInServerRule server = new StandInServerRule();

    /**
     * The activity under test, built in setup from the intent the home tile started, not by the
     * tile itself.
     */
    private SelfieActivity selfie;

    @Before
    public void openSelfieFromTheHomeTile() throws Exception {
        // Both permissions are granted up front so no permission prompt stands between the tile
        // and the camera screen.
        shadowOf(MmtApplication.getApp()).grantPermissions(Manifest.permission.CAMERA, "android.permission.READ_MEDIA_IMAGES");
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 keeps the default CameraInfo and camera 1 faces front; the first test expects
        // id 1 to be opened.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);

        MainActivity main = launch();
        GridLayout grid = main.findViewById(R.id.event_home_grid_layout);
        // Every grid child carries its EventTileSummary as tag, and each tile titled "Race selfie"
        // is clicked.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if ("Race selfie".equals(((EventConfigurationModel.EventTileSummary) grid.getChildAt(i).getTag()).Title)) {
                grid.getChildAt(i).performClick();
            }
        }
        // The click only records the intent in the shadow, so the test builds the next activity
        // from it itself.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SelfieActivity.class.getName(), next.getComponent().getClassName());
        selfie = Robolectric.buildActivity(SelfieActivity.class, next).setup().get();
        idle();
        // The server offers two frames today (the race-day frame comes tomorrow), both loaded.
        settle(() -> overlayShown(1));
        assertEquals(2, pager().getAdapter().getCount());
    }

    /**
     * ShadowCamera keeps its camera list in static state, so it is cleared here and the next setup
     * starts with an empty list.
     */
    @After
    public void forgetCameras() {
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void frontCameraPictureUnderTheChosenFrameIsSharedAndPostedOnce() throws Exception {
        // Id 1 is the front camera registered in setup.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        SurfaceView preview = selfie.findViewById(R.id.camera_view);
        // Fires surfaceCreated by hand on each callback registered with the preview's holder, so
        // code waiting for the surface runs.
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(preview.getHolder());
        }
        // The slider's first child holds one thumbnail per frame; tapping the second one moves the
        // pager to item 1.
        ViewGroup thumbnails = (ViewGroup) ((ViewGroup) selfie.findViewById(R.id.selfie_image_slider)).getChildAt(0);
        thumbnails.getChildAt(1).performClick();
        idle();
        assertEquals(1, pager().getCurrentItem());

        // The first press takes the photo through PhotoCamera and shows the confirm step, which is
        // tagged "ConfirmFragment". The second press further down moves on to the share step.
        selfie.findViewById(R.id.take_picture).performClick();
        idle();
        assertTrue(screen() instanceof SelfieCameraFragment);
        assertEquals("ConfirmFragment", screen().getTag());
        // The picture and frame 1 must both be drawn before the second press, or the share step
        // could start without them.
        settle(() -> overlayShown(1) && ((ImageView) selfie.findViewById(R.id.picture_taken)).getDrawable() != null);
        selfie.findViewById(R.id.take_picture).performClick();
        idle();
        assertTrue(screen() instanceof SelfieShareFragment);
        ImageView merged = selfie.findViewById(R.id.confirm_picture);
        settle(() -> merged.getDrawable() != null);

        ((SwitchCompat) selfie.findViewById(R.id.confirm_switch)).setChecked(true);
        // With the switch on, one press both opens the chooser and posts to the server. The
        // chooser wraps the send intent, and that intent's stream is the file whose name the post
        // must carry.
        selfie.findViewById(R.id.share_picture).performClick();
        Intent chooser = shadowOf(selfie).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The upload runs in the background, so the test polls until exactly one selfie is
        // recorded.
        settle(() -> server.get().getUploadedSelfies(2210).size() == 1);

        // The post is the merged file (photo and frame), at the frame's size.
        StandInServer.UploadedSelfie post = server.get().getUploadedSelfies(2210).get(0);
        assertEquals(shared.getName(), post.fileName);
        // The capture time must read as four-digit year, month and day with slashes, then hours,
        // minutes and seconds; on a mismatch, the time itself is the failure message.
        assertTrue(post.captureTime, post.captureTime.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        Bitmap image = BitmapFactory.decodeByteArray(post.image, 0, post.image.length);
        // The photo is 640 by 480, so a width of 480 shows the post took the frame's size, not the
        // photo's.
        assertEquals(480, image.getWidth());

        // Done after the server's answer closes the screens without posting again.
        settle(() -> uploaded(screen()));
        // Done is pressed only after the share step has flagged the upload, which settle waited
        // for above.
        selfie.findViewById(R.id.done_picture).performClick();
        idle();
        assertTrue(selfie.isFinishing());
        // A short pause in real time lets a second upload arrive if Done sent one, so the count
        // below can catch it.
        Thread.sleep(300);
        assertEquals(1, server.get().getUploadedSelfies(2210).size());
    }

    @Test
    public void galleryPictureNeedsAFileAndIsOnlyPostedWhenAsked() throws Exception {
        // A provider that gives no file path: the camera screen stays.
        selfie.findViewById(R.id.find_picture).performClick();
        // The pick intent is answered with a content Uri that has no file path behind it.
        Intent pick = shadowOf(selfie).getNextStartedActivity();
        shadowOf(selfie).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://cloud.example/photos/7")));
        idle();
        // The screen keeps its camera tag and does not move to the confirm step.
        assertEquals("MmtOverlayCameraFragment", screen().getTag());

        // A real JPEG file in the cache directory gives the picker a file Uri that can be read.
        File photo = new File(selfie.getCacheDir(), "holiday.jpg");
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(PHOTO_COLOUR);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        selfie.findViewById(R.id.find_picture).performClick();
        pick = shadowOf(selfie).getNextStartedActivity();
        shadowOf(selfie).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        assertEquals("ConfirmFragment", screen().getTag());
        // No thumbnail was tapped, so the first frame (index 0) is the one expected.
        settle(() -> overlayShown(0));
        selfie.findViewById(R.id.take_picture).performClick();
        idle();
        settle(() -> ((ImageView) selfie.findViewById(R.id.confirm_picture)).getDrawable() != null);

        // Posting is off: Done closes without an upload.
        assertFalse(((SwitchCompat) selfie.findViewById(R.id.confirm_switch)).isChecked());
        // The switch defaults to off, so Done must close without posting.
        selfie.findViewById(R.id.done_picture).performClick();
        idle();
        assertTrue(selfie.isFinishing());
        Thread.sleep(300);
        assertTrue(server.get().getUploadedSelfies(2210).isEmpty());
        // No chooser was started either: sharing only happens when the share button is pressed.
        assertNull(shadowOf(selfie).getNextStartedActivity());
    }

    /**
     * Reads the share step's private selfieHasBeenUploaded flag by reflection. If the field is
     * missing or unreadable, the test fails at once with an AssertionError instead of polling
     * until the deadline.
     */
    private static boolean uploaded(Fragment share) {
        try {
            java.lang.reflect.Field f = share.getClass().getDeclaredField("selfieHasBeenUploaded");
            f.setAccessible(true);
            return f.getBoolean(share);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The current step of the flow is whichever fragment sits in fragment_container.
     */
    private Fragment screen() {
        return selfie.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private ViewPager pager() {
        return selfie.findViewById(R.id.overlay_view_pager);
    }

    /**
     * Pages carry their index as tag. The check is true only once that page's image_view has a
     * drawable, that is, once the frame image has loaded.
     */
    private boolean overlayShown(int index) {
        View page = pager().findViewWithTag(index);
        return page != null && ((ImageView) page.findViewById(R.id.image_view)).getDrawable() != null;
    }

    /** Waits for HTTP answers and images; Picasso hands its results over after a delay, so the clock moves. */
    private static void settle(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 30 seconds. Each round sleeps 50 ms so background threads can answer,
        // then idleFor(250) moves the clock so delayed hand-overs run. The final assert fails the
        // test if the deadline passed first.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            idleFor(250);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The camera device: hands over a real JPEG picture, as a phone's camera does. */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        /**
         * The Camera instance being shadowed, passed back to the jpeg callback as the picture's
         * camera.
         */
        @RealObject
        Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Builds a 640 by 480 picture in PHOTO_COLOUR and compresses it to JPEG at quality 90.
            // The bytes go only to the jpeg callback; the shutter and raw callbacks are never
            // called.
            Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            photo.eraseColor(PHOTO_COLOUR);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }
}
