package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Stand-in for the device that starts the app: Robolectric is the host here. It starts the real
 * App from the manifest and the manifest's launcher activity, follows each activity that the app
 * starts, applies the steps given in -Dsteps (e.g. "click Ausprobieren; type text_password x";
 * "key 11001>" presses hardware keys, "allow" answers a permission request),
 * then prints the visible texts of the screen it reaches and saves it as target/screen.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dsteps=...]
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private Activity current;
    private final java.util.ArrayDeque<Activity> stack = new java.util.ArrayDeque<>();

    @Test
    public void start() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        show(launch);
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] s = step.trim().split(" ", 3);
            if (s[0].isEmpty()) continue;
            System.out.println("> " + step.trim());
            switch (s[0]) {
                case "click": click(current.getWindow().getDecorView(), step.trim().substring(6)); break;
                case "type": ((EditText) find(current.getWindow().getDecorView(), s[1])).setText(s.length > 2 ? s[2] : ""); break;
                case "back": current.onBackPressed(); break;
                case "key": keys(s[1]); break;
                case "allow": allow(); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            follow();
        }
        System.out.println("== " + current.getClass().getName());
        print(current.getWindow().getDecorView(), "");
        save(current.getWindow().getDecorView());
    }

    /** Starts the activity that the intent names or resolves to, then follows what it starts. */
    private void show(Intent intent) throws Exception {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("(started outside the app: " + intent + ")");
                return;
            }
            name = info.activityInfo.name;
        }
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
        if (current != null) stack.push(current);
        current = controller.get();
        follow();
    }

    /** Lets the app run (timers, server calls), then moves on to any activity it started. */
    private void follow() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        Intent next = shadowOf(current).getNextStartedActivity();
        if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            show(next);
        } else if (current.isFinishing()) {
            while (!stack.isEmpty() && stack.peek().isFinishing()) stack.pop();
            if (!stack.isEmpty()) current = stack.pop();
        }
    }

    /** Presses hardware keys: digits, and ">" for Enter. */
    private void keys(String keys) {
        for (char c : keys.toCharArray()) {
            int code = c == '>' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + c - '0';
            current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    /** Answers the last permission request as a person tapping "Allow" does. */
    private void allow() {
        ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }

    private static View find(View v, String key) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() > 0 && key.equals(name(v))) return v;
        if (v instanceof TextView && key.equals(((TextView) v).getText().toString().trim())) return v;
        if (key.equals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view by that id, text or description, or else a list row (e.g. a closed drawer's) by its text. */
    private static void click(View root, String key) {
        View v = find(root, key);
        if (v == null) {
            AdapterView<?> list = findRow(root, key);
            if (list == null) throw new IllegalArgumentException("nothing to click by that id or text");
            for (int pos = 0; pos < list.getCount(); pos++) {
                View row = list.getAdapter().getView(pos, null, list);
                if (find(row, key) != null) {
                    list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                    return;
                }
            }
        }
        click(v);
    }

    private static AdapterView<?> findRow(View v, String key) {
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int pos = 0; pos < list.getCount(); pos++) {
                if (find(list.getAdapter().getView(pos, null, list), key) != null) return list;
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AdapterView<?> found = findRow(((ViewGroup) v).getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p.getParent();
                int pos = list.getPositionForView(p);
                list.performItemClick(p, pos, list.getItemIdAtPosition(pos));
                return;
            }
            if (p.isClickable()) {
                p.performClick();
                return;
            }
        }
    }

    private static String name(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static void print(View v, String indent) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString().trim();
            if (text.isEmpty() && t.getHint() != null) text = "(" + t.getHint() + ")";
            if (!text.isEmpty()) System.out.println(indent + (v.isClickable() ? "[" + text + "]" : text)
                    + (v instanceof EditText || v.isClickable() ? "  #" + name(v) : ""));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }

    private static void save(View root) {
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("(screen saved as target/screen.png)");
        } catch (Exception e) {
            System.out.println("(no picture: " + e + ")");
        }
    }
}
