// STAND-IN for the host: Android is the host and Robolectric plays it here. This launcher starts
// the forum server's stand-in, points the app at it, starts the manifest's launcher activity as
// Android would, replays user steps from a file and prints the screen's visible text after each.
//
//   mvn -q -B test -Dtest=Start -Dsteps=FILE      (README.md lists the steps)
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class Start {
    /** Serves picked files to the app as content:// URIs, with their names, sizes and types. */
    public static final class Picked extends ContentProvider {
        static final String AUTHORITY = "standin.picked";

        static Uri uri(File file) {
            return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
        }

        @Override public boolean onCreate() { return true; }

        @Override public String getType(Uri uri) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension == null ? "" : extension.toLowerCase());
            return type == null ? "application/octet-stream" : type;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = new File(uri.getPath());
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** One activity on the back stack, and the request code it was started for (-1: none). */
    private static final class Frame {
        final ActivityController<? extends Activity> controller;
        final int request;

        Frame(ActivityController<? extends Activity> controller, int request) {
            this.controller = controller;
            this.request = request;
        }
    }

    private final List<Frame> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int serviceStarts;
    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private ShadowActivity.IntentForResult pendingPick, pendingPermission;
    private Activity pickFrom, askedFrom;
    private int toastsSeen;

    /** The stand-in the app talks to, while this host runs. */
    public StandInServer server;

    @Test
    public void run() throws Exception {
        String steps = System.getProperty("steps", "");
        boot();
        System.out.print(heading("start") + screen());
        if (steps.length() > 0) {
            for (String line : Files.readAllLines(new File(steps).toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) continue;
                String screen = step(line);
                System.out.print(heading(line) + screen);
            }
        }
        server.stop();
    }

    /** Starts the stand-in, points the app at it and starts the launcher activity, as Android would. */
    public Start boot() throws Exception {
        server = StandInServer.start();
        System.setProperty("ly.server", server.url());
        Robolectric.setupContentProvider(Picked.class, Picked.AUTHORITY);
        // The device's media: every source plays, three minutes long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // The device's position, as its network provider gives it.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(31.23);
        here.setLongitude(121.47);
        here.setAccuracy(20f);
        here.setTime(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        settle(1500);
        return this;
    }

    /** Replays one user step, lets the app settle, and answers the screen's text. */
    public String step(String line) throws Exception {
        act(line.trim());
        settle(600);
        return screen();
    }

    private void act(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap": touch(find(arg), false); break;
            case "long": touch(find(arg), true); break;
            case "at": {
                String[] xy = arg.split("\\s+");
                press(roots().get(roots().size() - 1), Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), false);
                break;
            }
            case "type": {
                int eq = arg.indexOf('=');
                EditText field = field(arg.substring(0, eq).trim());
                field.requestFocus();
                field.setText(arg.substring(eq + 1).trim());
                break;
            }
            case "pick": {
                if (pendingPick == null) throw new IllegalStateException("no file pick is waiting");
                Intent data = new Intent().setData(Picked.uri(new File(arg).getAbsoluteFile()));
                ShadowActivity.IntentForResult pick = pendingPick;
                pendingPick = null;
                shadowOf(pickFrom).receiveResult(pick.intent, Activity.RESULT_OK, data);
                break;
            }
            case "allow":
            case "deny": {
                // The system's permission dialog, answered as the user taps.
                if (pendingPermission == null) throw new IllegalStateException("no permission dialog is open");
                String[] names = pendingPermission.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                int[] results = new int[names.length];
                java.util.Arrays.fill(results, words[0].equals("allow") ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
                if (words[0].equals("allow")) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                ShadowActivity.IntentForResult asked = pendingPermission;
                pendingPermission = null;
                // As the system does: the request ends, then its result comes back to the activity.
                shadowOf(askedFrom).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
                break;
            }
            case "back": {
                // Back goes to the top window: a dialog over the activity closes first.
                List<View> roots = roots();
                View window = roots.get(roots.size() - 1);
                if (window == top().getWindow().getDecorView()) top().onBackPressed();
                else {
                    window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
                    window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
                }
                break;
            }
            case "drag": {
                // A finger drawn through the top window: down, a few moves a frame apart, up.
                String[] xy = arg.split("\\s+");
                float x1 = Float.parseFloat(xy[0]), y1 = Float.parseFloat(xy[1]), x2 = Float.parseFloat(xy[2]), y2 = Float.parseFloat(xy[3]);
                View root = roots().get(roots().size() - 1);
                long down = SystemClock.uptimeMillis();
                for (int i = 0; i <= 8; i++) {
                    int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 8 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                    dispatch(root, MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8, 0));
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                }
                break;
            }
            case "wait": settle(arg.length() == 0 ? 1000 : Long.parseLong(arg)); break;
            case "until": {
                // Waits, at most 15 s, until the text shows: network answers take their own time.
                long end = System.currentTimeMillis() + 15000;
                while (!shown().contains(arg) && System.currentTimeMillis() < end) settle(100);
                break;
            }
            case "shot": screenshot(arg); break;
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    /** Runs the main looper in step with real time, so network answers and animations land. */
    private void settle(long millis) throws Exception {
        long end = SystemClock.uptimeMillis() + millis;
        long realEnd = System.currentTimeMillis() + millis;
        // A call still being answered holds the settling on, 5 s at most, so a slow machine keeps up.
        long busyEnd = realEnd + 5000;
        // Between steps the main looper stands still, unlike a device's main thread, which runs
        // all the time: posted work, network answers and timers land only while a step settles.
        while (System.currentTimeMillis() < realEnd || server.busy() && System.currentTimeMillis() < busyEnd) {
            if (server.busy()) realEnd = Math.max(realEnd, System.currentTimeMillis() + 150);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            frame();
            follow();
            Thread.sleep(50);
        }
        if (SystemClock.uptimeMillis() < end) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
        frame();
        follow();
    }

    /** Draws the shown windows, as a display would: scrolls and flings move on at each frame. */
    private void frame() throws Exception {
        for (View root : roots()) {
            android.graphics.Picture picture = new android.graphics.Picture();
            root.draw(picture.beginRecording(Math.max(1, root.getWidth()), Math.max(1, root.getHeight())));
            picture.endRecording();
        }
    }

    /** Does the host's part: starts what the app started, drops what finished, delivers results. */
    @SuppressWarnings("unchecked")
    private void follow() throws Exception {
        // Services: the app's start commands reach the running service, created at its first.
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            if (!services.containsKey(name)) services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create());
            // One start counter serves every service here, so a service's start ids jump whenever
            // another service is started; Android counts start ids for each service on its own.
            services.get(name).withIntent(started).startCommand(0, ++serviceStarts);
        }
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(stopped.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        services.values().removeIf(service -> {
            if (!shadowOf(service.get()).isStoppedBySelf()) return false;
            service.destroy();
            return true;
        });
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).controller.get();
            ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
            if (forResult == null) continue;
            Intent intent = forResult.intent;
            // An intent without a component counts as outside the app even when one of the app's
            // own activities declares a matching filter, where Android would resolve it and start
            // that activity.
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(activity.getPackageName())) {
                if (PERMISSIONS.equals(intent.getAction())) {
                    pendingPermission = forResult;
                    askedFrom = activity;
                } else if (forResult.requestCode >= 0) {
                    pendingPick = forResult;
                    pickFrom = activity;

                } else {
                    // The outside app is never started here, only named on the output, so the
                    // calling activity stays on top as if nothing had opened.
                    System.out.println("[outside the app] " + intent.getAction() + " " + intent.getDataString());
                }
                continue;
            }
            // Single-task handling is chosen by the class name alone, where Android reads the
            // launch mode from the manifest, so another single-task activity, or a MainActivity
            // declared with another mode, behaves differently here.
            if (intent.getComponent().getClassName().endsWith(".MainActivity")) {
                // singleTask: a running MainActivity comes to the front and gets the intent.
                for (int j = 0; j < stack.size(); j++) {
                    Activity main = stack.get(j).controller.get();
                    if (main.getClass().getName().endsWith(".MainActivity") && !main.isFinishing()) {
                        while (stack.size() > j + 1) stack.remove(stack.size() - 1).controller.pause().stop().destroy();
                        stack.get(j).controller.newIntent(intent).resume();
                        return;
                    }
                }
            }
            launch(intent, forResult.requestCode);
            return;
        }
        // The last activity stays on the stack when it finishes: the app is then closed.
        while (stack.size() > 1 && top().isFinishing()) {
            // Only the top activity is checked: one that finishes beneath another stays on the
            // stack until everything above it has finished, whereas Android destroys a finished
            // activity wherever it stands.
            Frame done = stack.remove(stack.size() - 1);
            Activity finished = done.controller.get();
            done.controller.pause().stop().destroy();
            if (stack.isEmpty()) break;
            if (done.request >= 0) {
                ShadowActivity shadow = shadowOf(finished);
                shadowOf(top()).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
            }
            stack.get(stack.size() - 1).controller.resume();
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int request) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The covered activity is only paused, never stopped, and later only resumed, whereas
            // Android stops an activity once an opaque one covers it and restarts it before
            // resuming.
            if (!stack.isEmpty()) stack.get(stack.size() - 1).controller.pause();
            stack.add(new Frame(Robolectric.buildActivity(type, intent).setup(), request));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        return stack.get(stack.size() - 1).controller.get();
    }

    /** The shown windows, bottom first: the activity's, then dialogs and pop-ups over it. */
    @SuppressWarnings("unchecked")
    private List<View> roots() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        java.lang.reflect.Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> shown = new ArrayList<>();
        outer:
        for (View view : (List<View>) views.get(instance)) {
            // The activities beneath the top one are hidden behind it.
            for (Frame frame : stack) if (frame.controller.get() != top() && frame.controller.get().getWindow().getDecorView() == view) continue outer;
            if (view.isShown()) shown.add(view);
        }
        return shown;
    }

    /** The top-most shown view whose text or description is the text, or else contains it. */
    private View find(String text) throws Exception {
        List<View> roots = roots();
        for (int pass = 0; pass < 2; pass++) {
            for (int i = roots.size() - 1; i >= 0; i--) {
                View found = find(roots.get(i), text, pass == 0);
                if (found != null) return found;
            }
        }
        throw new IllegalArgumentException("nothing shows: " + text);
    }

    private View find(View view, String text, boolean exact) {
        if (!view.isShown()) return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        String label = label(view);
        return label != null && (exact ? label.equals(text) : label.contains(text)) ? view : null;
    }

    /** The top-most shown field whose hint contains the text. */
    public EditText field(String hint) throws Exception {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            EditText found = field(roots.get(i), hint);
            if (found != null) return found;
        }
        throw new IllegalArgumentException("no field with hint: " + hint);
    }

    private EditText field(View view, String hint) {
        if (!view.isShown()) return null;
        if (view instanceof EditText && ((EditText) view).getHint() != null && ((EditText) view).getHint().toString().contains(hint)) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String label(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) return ((TextView) view).getText().toString();
        return view.getContentDescription() == null ? null : view.getContentDescription().toString();
    }

    /** A finger on the view's centre: scrolled into sight first, then down and up there. */
    private void touch(View view, boolean longPress) throws Exception {
        // Scrolled to leave room beneath it too, so that a floating bar never covers the finger.
        int room = (int) (160 * view.getResources().getDisplayMetrics().density);
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight() + room), true);
        // A ScrollView measures that room against its padded height: bring the view to its upper part.
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (!(child.getParent() instanceof android.widget.ScrollView)) continue;
            android.widget.ScrollView scroll = (android.widget.ScrollView) child.getParent();
            int[] at = new int[2], origin = new int[2];
            view.getLocationInWindow(at);
            scroll.getLocationInWindow(origin);
            int bottom = at[1] - origin[1] + view.getHeight();
            if (bottom + room > scroll.getHeight()) {
                int most = Math.max(0, scroll.getChildAt(0).getHeight() - scroll.getHeight());
                scroll.scrollTo(scroll.getScrollX(), Math.min(most, scroll.getScrollY() + bottom + room - scroll.getHeight()));
            }
            break;
        }
        settle(100);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        press(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, longPress);
    }

    private void press(View root, float x, float y, boolean longPress) throws Exception {
        long down = SystemClock.uptimeMillis();
        dispatch(root, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        settle(longPress ? 700 : 60);
        dispatch(root, MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private void dispatch(View root, MotionEvent event) {
        // The activity's own window goes through the activity, as on a device.
        if (root == top().getWindow().getDecorView()) top().dispatchTouchEvent(event);
        else root.dispatchTouchEvent(event);
        event.recycle();
    }

    private void screenshot(String path) throws Exception {
        List<View> roots = roots();
        View base = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            // No window manager places windows here: a dialog or pop-up goes where its gravity says.
            int x = 0, y = 0;
            if (root != base && root.getLayoutParams() instanceof android.view.WindowManager.LayoutParams) {
                android.view.WindowManager.LayoutParams params = (android.view.WindowManager.LayoutParams) root.getLayoutParams();
                int horizontal = params.gravity & android.view.Gravity.HORIZONTAL_GRAVITY_MASK, vertical = params.gravity & android.view.Gravity.VERTICAL_GRAVITY_MASK;
                x = horizontal == android.view.Gravity.LEFT ? params.x : horizontal == android.view.Gravity.RIGHT ? base.getWidth() - root.getWidth() - params.x : (base.getWidth() - root.getWidth()) / 2 + params.x;
                y = vertical == android.view.Gravity.TOP ? params.y : vertical == android.view.Gravity.BOTTOM ? base.getHeight() - root.getHeight() - params.y : (base.getHeight() - root.getHeight()) / 2 + params.y;
            }
            canvas.save();
            canvas.translate(x, y);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screenshot] " + path);
    }

    /** The visible text of the shown windows, top activity first, and the toasts shown since last. */
    public String screen() throws Exception {
        String screen = shown();
        toastsSeen = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
        return screen;
    }

    private String heading(String step) {
        return "==== " + step + " → " + top().getClass().getSimpleName() + (top().isFinishing() ? " (the app is closed)" : "") + " ====\n";
    }

    private String shown() throws Exception {
        StringBuilder screen = new StringBuilder();
        for (View root : roots()) {
            if (root != top().getWindow().getDecorView()) screen.append("-- window --\n");
            text(root, screen);
        }
        if (pendingPermission != null) screen.append("[permission] ").append(java.util.Arrays.toString(pendingPermission.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))).append(" — answer with: allow / deny\n");
        if (pendingPick != null) screen.append("[picker] ").append(pendingPick.intent.getAction()).append(' ').append(pendingPick.intent.getType()).append(" — answer with: pick PATH\n");
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (int i = toastsSeen; i < toasts.size(); i++) {
            View view = toasts.get(i).getView();
            screen.append("[toast] ").append(view instanceof TextView ? ((TextView) view).getText() : ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return screen.toString();
    }

    private void text(View view, StringBuilder screen) {
        if (!view.isShown()) return;
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            screen.append("[").append(field.getHint()).append(": ").append(field.getText()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            screen.append(((TextView) view).getText().toString().trim().replace('\n', ' ')).append('\n');
        } else if (view.getContentDescription() != null && view.isClickable()) {
            screen.append("(").append(view.getContentDescription()).append(")\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text(((ViewGroup) view).getChildAt(i), screen);
        }
    }
}
