package nl.jalnedex.mmt.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import nl.jalnedex.mmt.testing.Screenshots;
import standin.server.StandInServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * "Start the program": starts the stand-in server (stubs/standin/server) on 127.0.0.1, launches an
 * application of this module the way a launcher does (MAIN/LAUNCHER from its manifest), follows the
 * activities it starts itself, lets it settle, writes a screenshot and prints the screen in front.
 * Not part of the normal test run.
 *
 *   mvn -q test -Dtest=LaunchApp                      (the main app)
 *   mvn -q test -Dtest=LaunchApp -Dapp=fundrunner     (the second app)
 *   mvn -q test -Dtest=LaunchApp -Dactivity=nl.jalnedex.mmt.activities.MainActivity -Dqualifiers=w600dp-h960dp-mdpi
 */
@RunWith(LaunchApp.AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    /** Picks the app: -Dapp=NAME reads /robolectric/NAME.properties instead of test_config.properties. */
    public static class AppRunner extends RobolectricTestRunner {
        public AppRunner(Class<?> c) throws InitializationError { super(c); }

        @Override
        protected Properties getBuildSystemApiProperties() {
            String app = System.getProperty("app", "");
            if (app.isEmpty() || app.equals("mmt")) return super.getBuildSystemApiProperties();
            Properties p = new Properties();
            try (InputStream in = LaunchApp.class.getResourceAsStream("/robolectric/" + app + ".properties")) {
                if (in == null) throw new IllegalArgumentException("no /robolectric/" + app + ".properties");
                p.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return p;
        }
    }

    @Test
    public void launch() throws Exception {
        StandInServer.shared();
        RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", "w360dp-h640dp-xhdpi"));
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        String activity = System.getProperty("activity", "");
        if (activity.isEmpty()) {
            List<ResolveInfo> ri = app.getPackageManager().queryIntentActivities(intent, 0);
            if (ri.isEmpty()) throw new IllegalStateException("no launcher activity in " + app.getPackageName());
            activity = ri.get(0).activityInfo.name;
        }
        intent.setClassName(app, activity);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(activity);
        ActivityController<? extends Activity> front = Robolectric.buildActivity(cls, intent).setup();
        System.out.println("Started " + app.getPackageName() + "/" + activity
                + " (application " + app.getClass().getName() + ")");

        // Follows what the app itself starts at launch (the event picker, the onboarding): each
        // next started activity of this app comes to the front, as Android brings it there, while
        // the server's answers and the app's timers come in.
        long quietUntil = System.currentTimeMillis() + SETTLE_MILLIS;
        while (System.currentTimeMillis() < quietUntil) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null || next.getComponent() == null
                    || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> nextCls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            front.pause().stop();
            if (front.get().isFinishing()) front.destroy();
            front = Robolectric.buildActivity(nextCls, next).setup();
            System.out.println("Then " + next.getComponent().getClassName());
            quietUntil = System.currentTimeMillis() + SETTLE_MILLIS;
        }

        Activity a = front.get();
        System.out.println("In front: " + a.getClass().getName());
        dump(a.getWindow().getDecorView(), "");
        File png = Screenshots.save(a, "launch-" + app.getPackageName() + "-" + a.getClass().getSimpleName());
        System.out.println("Screenshot: " + png);
    }

    /** How long the screen in front stays without a next activity before it counts as shown. */
    private static final long SETTLE_MILLIS = 4000;

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try { sb.append(" #").append(v.getResources().getResourceEntryName(v.getId())); }
            catch (RuntimeException ignored) { }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
          .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
