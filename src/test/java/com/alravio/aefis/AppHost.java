package com.alravio.aefis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The host's part of Android for the start command (see README): starts the application and the
 * launcher activity from the manifest, starts each activity the app asks for and hands results
 * back, lets the main looper run in step with the wall clock for -Dseconds, and writes a PNG of
 * the last screen into target/screens/. -Dprefs=key=int,... stores preferences before the start,
 * as data left by an earlier run would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<ShadowActivity.IntentForResult> requests = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        registerMedia(app);
        for (String kv : System.getProperty("prefs", "").split(",")) {
            if (kv.contains("=")) PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putInt(kv.split("=")[0], Integer.parseInt(kv.split("=")[1])).commit();
        }
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null);
        int seconds = Integer.parseInt(System.getProperty("seconds", "8"));
        long start = System.nanoTime();
        for (int i = 1; i <= seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
            // the app's clock keeps pace with the wall clock, as on a phone
            Thread.sleep(Math.max(0, (start + i * 100_000_000L - System.nanoTime()) / 1_000_000));
        }
        System.out.println("screen: " + screenshot(stack.peek().get(), new File("target/screens")));
    }

    /** Gives every raw resource media info, so that MediaPlayer.create returns a player. */
    static void registerMedia(Application app) throws IllegalAccessException {
        for (Field f : R.raw.class.getFields()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + f.getInt(null)),
                    new ShadowMediaPlayer.MediaInfo(300, 0));
        }
    }

    /** Starts the activities the app asked for and closes those that finished. */
    private void follow() throws Exception {
        Activity top = stack.peek().get();
        ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
        if (next != null) {
            if (next.intent.getComponent() == null || !next.intent.getComponent().getPackageName().equals(top.getPackageName())) {
                System.out.println("no app here handles " + next.intent);
            } else {
                launch(next.intent, next);
            }
        } else if (top.isFinishing() && stack.size() > 1) {
            ShadowActivity.IntentForResult request = requests.pop();
            stack.pop().pause().stop().destroy();
            ActivityController<? extends Activity> below = stack.peek();
            if (request != null && request.requestCode >= 0) {
                shadowOf(below.get()).receiveResult(request.intent, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            }
            below.restart().resume();
        }
    }

    private void launch(Intent intent, ShadowActivity.IntentForResult request) throws ClassNotFoundException {
        boolean clear = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        while (!stack.isEmpty() && clear) {
            stack.pop().pause().stop().destroy();
            requests.pop();
        }
        if (!stack.isEmpty()) stack.peek().pause().stop();
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        requests.push(request != null ? request : new ShadowActivity.IntentForResult(intent, -1, null));
    }

    /** Draws the screen into a PNG; a TextureViewThread's frame is drawn by its own code. */
    static File screenshot(Activity activity, File dir) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        drawFrames(root, canvas);
        dir.mkdirs();
        File file = new File(dir, activity.getClass().getSimpleName() + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void drawFrames(View view, Canvas canvas) {
        if (view instanceof TextureViewThread && view.getGlobalVisibleRect(new Rect())) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            drawFrame((TextureViewThread) view, canvas);
            canvas.restore();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) drawFrames(((ViewGroup) view).getChildAt(i), canvas);
        }
    }

    /** One pass of the render loop, onto the given canvas instead of the surface. */
    static void drawFrame(TextureViewThread view, Canvas canvas) {
        if (!ReflectionHelpers.<Boolean>getField(view, "isInitialized")
                || ReflectionHelpers.<Integer>getField(view, "local_screenwidth") != view.getWidth()
                || ReflectionHelpers.<Integer>getField(view, "local_screenheight") != view.getHeight()) {
            view.onSurfaceTextureSizeChanged(null, view.getWidth(), view.getHeight());
        }
        ReflectionHelpers.<Runnable>getField(view, "readData").run();
        if (!ReflectionHelpers.<Boolean>getField(view, "isInitialized")) ReflectionHelpers.callInstanceMethod(view, "initViews");
        ReflectionHelpers.callInstanceMethod(view, "draw_all", ClassParameter.from(Canvas.class, canvas));
    }
}
