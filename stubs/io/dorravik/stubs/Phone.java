/*
 * Stand-in for the phone around the app, under Robolectric (the app's host here): it sets the
 * phone's Bluetooth, location and permission state, keeps the Sigfox backend replacement and the
 * sensors in range, launches DiscoverActivity as the launcher does, follows the app's
 * startActivity and finish as the system does, and reads and taps the screen for the start and
 * the tests.
 */
package io.dorravik.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

import io.dorravik.android.activity.DiscoverActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class Phone {
    public final SigfoxBackend backend;
    private final List<Ls1Sensor> sensors = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final List<String> notes = new ArrayList<>();
    private int toastsSeen;
    /** Seconds that a tap, a typed text or a Back press takes, so that page turns finish. */
    private static final double TOUCH = 0.5;
    private static final Duration FRAME = Duration.ofMillis(16);

    /** Bluetooth on, location on, location permission granted; the backend loads dataFile if given. */
    public Phone(String dataFile) throws IOException {
        backend = new SigfoxBackend(0, dataFile);
        // Frames come only as time passes, so time passes only when the phone lets it.
        ShadowChoreographer.setPaused(true);
        System.setProperty("sigfox.api.url", backend.url());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** --no-adapter, --bluetooth-off, --location-off or --no-permission. */
    public void set(String flag) {
        switch (flag) {
            case "--no-adapter": ShadowBluetoothAdapter.setIsBluetoothSupported(false); break;
            case "--bluetooth-off": shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false); break;
            case "--location-off": shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLocationEnabled(false); break;
            case "--no-permission": shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION); break;
            default: throw new IllegalArgumentException("unknown flag " + flag);
        }
    }

    /** Switches on a sensor in range. */
    public Ls1Sensor sensor(Properties props) {
        Ls1Sensor sensor = new Ls1Sensor(props, backend);
        sensors.add(sensor);
        sensor.switchOn();
        follow();
        return sensor;
    }

    public void launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, DiscoverActivity.class.getName());
        stack.push(Robolectric.buildActivity(DiscoverActivity.class, intent).setup());
        waitSeconds(TOUCH);
    }

    /** The activity on top, or null once the app has closed. */
    public Activity activity() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Clicks the visible view or dialog button whose label is text; a showing dialog is modal. */
    public void tap(String text) {
        View view = find(v -> text.equals(label(v)));
        if (view == null) throw new IllegalStateException("nothing shows \"" + text + "\"");
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        if (!view.isEnabled()) throw new IllegalStateException("\"" + text + "\" is disabled");
        view.performClick();
        waitSeconds(TOUCH);
    }

    public void type(String text) {
        View field = topDialog() == null ? null : find(v -> v instanceof EditText);
        if (field == null) throw new IllegalStateException("no dialog text field shows");
        ((EditText) field).setText(text);
        waitSeconds(TOUCH);
    }

    public void back() {
        Dialog dialog = topDialog();
        if (dialog != null) dialog.onBackPressed();
        else if (activity() != null) activity().onBackPressed();
        waitSeconds(TOUCH);
    }

    /**
     * Lets that much time pass on the main looper, answers from the backend included. Each step
     * moves scrolls such as page turns on, as a phone's display frames do.
     */
    public void waitSeconds(double seconds) {
        long left = (long) (seconds * 1000);
        while (left > 0) {
            long step = Math.min(left, 50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            left -= step;
            while (httpInFlight()) pause(2);
            ShadowLooper.idleMainLooper();
            if (activity() != null) computeScroll(activity().getWindow().getDecorView());
        }
        follow();
    }

    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) computeScroll(group.getChildAt(i));
        }
    }

    public void sensorsOff() {
        for (Ls1Sensor sensor : sensors) sensor.switchOff();
        follow();
    }

    public void shot(String file) throws IOException {
        View decor = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** What the screen shows, then the toast and the outside screens started since the last call. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity activity = activity();
        if (activity == null) {
            out.append("== (app closed)\n");
        } else {
            // The action bar first, then the content.
            View content = activity.findViewById(android.R.id.content);
            out.append("== ").append(activity.getClass().getSimpleName()).append('\n');
            describe(activity.getWindow().getDecorView(), content, "  ", out);
            describe(content, null, "  ", out);
        }
        for (Dialog dialog : showingDialogs()) {
            out.append("  -- dialog\n");
            describe(dialog.getWindow().getDecorView(), null, "  | ", out);
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        for (String note : notes) out.append("  ").append(note).append('\n');
        notes.clear();
        return out.toString();
    }

    private void describe(View view, View skip, String indent, StringBuilder out) {
        if (view == skip || !visible(view)) return;
        String label = label(view);
        if (label != null) {
            out.append(indent).append(label);
            if (view instanceof CompoundButton) out.append(((CompoundButton) view).isChecked() ? " (on)" : " (off)");
            if (!view.isEnabled()) out.append(" (disabled)");
            // A selected tab's label; a list's selected item is left plain.
            if (view.isSelected() && ((View) view.getParent()).isSelected()) out.append(" (selected)");
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), skip, indent, out);
        }
    }

    /** A view's text; a switch without one is "switch"; an image button its description. */
    private static String label(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) return ((TextView) view).getText().toString();
        if (view instanceof CompoundButton) return "switch";
        if (view instanceof ImageButton && view.getContentDescription() != null) return view.getContentDescription().toString();
        return null;
    }

    private static boolean visible(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /** The first visible view, depth first, that is wanted, in the top dialog or else the activity. */
    private View find(Predicate<View> wanted) {
        Dialog dialog = topDialog();
        return find(dialog != null ? dialog.getWindow().getDecorView() : activity().getWindow().getDecorView(), wanted);
    }

    private static View find(View view, Predicate<View> wanted) {
        if (!visible(view)) return null;
        if (wanted.test(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<Dialog> showingDialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) showing.add(dialog);
        }
        return showing;
    }

    private static Dialog topDialog() {
        List<Dialog> showing = showingDialogs();
        return showing.isEmpty() ? null : showing.get(showing.size() - 1);
    }

    /**
     * Runs what is due, then starts and finishes activities as the system does, and lets frames
     * pass until every window is laid out, until all is still.
     */
    private void follow() {
        boolean changed = true;
        while (changed) {
            settle();
            changed = false;
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                changed = true;
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    stack.peek().pause().stop();
                    stack.push(Robolectric.buildActivity(activityClass(next), next).setup());
                } else {
                    notes.add("started: " + next.getAction());
                }
            }
            if (activity() != null && activity().isFinishing()) {
                changed = true;
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) stack.peek().restart().start().resume().visible();
            }
            if (!changed && needsLayout()) {
                changed = true;
                shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            }
        }
    }

    private boolean needsLayout() {
        boolean needed = activity() != null && activity().getWindow().getDecorView().isLayoutRequested();
        for (Dialog dialog : showingDialogs()) needed |= dialog.getWindow().getDecorView().isLayoutRequested();
        return needed;
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Idles the main looper until it, the backend and the app's HTTP calls have been still for 100 ms. */
    public void settle() {
        long quiet = System.nanoTime();
        while (System.nanoTime() - quiet < 100_000_000L) {
            if (!shadowOf(Looper.getMainLooper()).isIdle() || backend.busy.get() > 0 || httpInFlight()) quiet = System.nanoTime();
            ShadowLooper.idleMainLooper();
            pause(5);
        }
    }

    /**
     * OkHttp names the thread that runs a call after the call's URL; a dispatcher thread that is
     * running and not yet renamed is about to run one (an idle one waits for work).
     */
    private static boolean httpInFlight() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if (name.startsWith("OkHttp http")
                    || name.equals("OkHttp Dispatcher") && thread.getState() == Thread.State.RUNNABLE) return true;
        }
        return false;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void close() {
        backend.stop();
    }
}
