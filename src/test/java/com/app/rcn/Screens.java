package com.app.rcn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import butterknife.internal.DebouncingOnClickListener;
import java.lang.reflect.Field;
import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: starts the app as its launcher does and follows the screens it opens. */
public final class Screens {

    /** FileProvider keeps the folders of the first test that used it, and each test has its own. */
    public static void freshFileProvider() throws ReflectiveOperationException {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private Screens() {
    }

    /** Launches the manifest's launcher activity (through its alias) and returns the screen left showing. */
    public static Activity launch() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return follow(start(intent));
    }

    /** Builds and shows the activity that the intent names (an activity-alias resolves to its target). */
    public static Activity start(Intent intent) throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        ActivityInfo info = context.getPackageManager().getActivityInfo(intent.getComponent(), PackageManager.GET_META_DATA);
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        Intent target = new Intent(intent).setComponent(new ComponentName(context, name));
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, target).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * While the shown activity starts another one, moves on to that one. A screen opened for a
     * result is left for the test: the returned activity is the one that opened it.
     */
    public static Activity follow(Activity activity) throws Exception {
        ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
        while (next != null && next.requestCode < 0 && next.intent.getComponent() != null) {
            // Robolectric keeps two lists of started activities; both drop the one followed.
            shadowOf(activity).getNextStartedActivity();
            shadowOf(activity).getNextStartedActivityForResult();
            activity = start(next.intent);
            next = shadowOf(activity).peekNextStartedActivityForResult();
        }
        return activity;
    }

    /**
     * The next screen the app has opened, taken off both of Robolectric's lists of started
     * activities (one started for a result is in both).
     */
    public static Intent opened(Activity activity) {
        shadowOf(activity).getNextStartedActivityForResult();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Runs the main looper until the condition holds, for at most 15 s: Volley's answers and other
     * background work are posted to it from other threads.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(15000, condition);
    }

    /** Like waitFor(condition), for at most the given time: a chat server round trip takes longer. */
    public static void waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Runs the service that the app last asked to start, as the system would (Robolectric only
     * records the request): created, then handed the app's intent. Null if none was asked for.
     */
    public static <T extends Service> ServiceController<T> runService(Class<T> type) {
        Intent intent = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                intent = next;
            }
        }
        return intent == null ? null : Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /**
     * Taps the view, then runs what the tap posted. ButterKnife's click listeners ignore taps until
     * a reset they post has run; Robolectric drops what a finished test left on the looper, so a
     * test that tapped one and ended leaves them all ignoring taps: the reset is done here first.
     */
    public static void click(View view) throws ReflectiveOperationException {
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses back on the shown screen; when that finishes it, the screen is paused, stopped and destroyed. */
    public static void back(Activity shown) throws ReflectiveOperationException {
        shown.onBackPressed();
        if (shown.isFinishing()) {
            controller(shown).pause().stop().destroy();
        }
        ShadowLooper.idleMainLooper();
    }

    /** The user leaves the app for another one: its screen comes on top, the shown one is paused and stopped. */
    public static void background(Activity shown) throws ReflectiveOperationException {
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        shadowOf((ActivityManager) shown.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setTasks(List.of(other));
        controller(shown).userLeaving().pause().windowFocusChanged(false).stop();
        ShadowLooper.idleMainLooper();
    }

    /** The controller that built the screen, which drives its life cycle as the system does. */
    public static ActivityController<?> controller(Activity activity) throws ReflectiveOperationException {
        Field controller = ShadowActivity.class.getDeclaredField("controller");
        controller.setAccessible(true);
        return (ActivityController<?>) controller.get(shadowOf(activity));
    }

    /** Runs a second of the screen's frames: a drawer slides open only as frames are drawn. */
    public static void frames(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            screen.draw(canvas);
        }
    }

    /** The texts of the visible text views under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
