package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the device that starts the app: Robolectric is the host here. It starts the real
 * App from the manifest and the manifest's launcher activity, follows each activity that the app
 * starts (handing a result back to its caller), applies the steps given in -Dsteps (e.g. "click
 * Ausprobieren; type text_password x"; "key 11001>" presses hardware keys, "allow" answers a
 * permission request, "marker Alexanderplatz" taps a map marker), printing each toast and snackbar,
 * then prints the visible texts of the screen it reaches, its dialogs and popups, map and web pages,
 * and saves it as target/screen.png. -Dlink=URI starts the app as another app opening that link
 * would; -Dgranted=location starts it with the location allowed.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dsteps=...]
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private Activity current;
    private final java.util.ArrayDeque<Activity> stack = new java.util.ArrayDeque<>();
    /** Each activity started for a result, with the intent that its caller started it with. */
    private final Map<Activity, Intent> callers = new HashMap<>();
    private final Set<View> snackbars = new HashSet<>();
    private int toasts;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if ("location".equals(System.getProperty("granted"))) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        String link = System.getProperty("link");
        show(link != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), false);
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] s = step.trim().split(" ", 3);
            if (s[0].isEmpty()) continue;
            System.out.println("> " + step.trim());
            switch (s[0]) {
                case "click": click(top(), step.trim().substring(6)); break;
                case "type": ((EditText) find(top(), s[1])).setText(s.length > 2 ? s[2] : ""); break;
                case "marker": marker(step.trim().substring(7)); break;
                case "back": current.onBackPressed(); break;
                case "key": keys(s[1]); break;
                case "allow": allow(); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            follow();
        }
        System.out.println("== " + current.getClass().getName());
        print(current.getWindow().getDecorView(), "");
        for (View window : windows()) {
            System.out.println("-- " + (window.getClass().getName().contains("Popup") ? "popup" : "dialog"));
            print(window, "  ");
        }
        save(current.getWindow().getDecorView());
    }

    /** The dialogs and popups that the current activity shows, the top-most last. */
    private List<View> windows() {
        List<View> shown = new ArrayList<>();
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window != current.getWindow().getDecorView() && window.isShown() && activity(window.getContext()) == current) {
                shown.add(window);
            }
        }
        return shown;
    }

    private static Activity activity(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The top-most window of the current activity: its last dialog or popup, or the screen itself. */
    private View top() {
        List<View> shown = windows();
        return shown.isEmpty() ? current.getWindow().getDecorView() : shown.get(shown.size() - 1);
    }

    /** Starts the activity that the intent names or resolves to, then follows what it starts; false if it is outside the app. */
    private boolean show(Intent intent, boolean forResult) throws Exception {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("(started outside the app: " + intent + ")");
                return false;
            }
            name = info.activityInfo.name;
        }
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent);
        if (forResult) {
            shadowOf(controller.get()).setCallingActivity(current.getComponentName());
            callers.put(controller.get(), intent);
        }
        controller.setup();
        if (current != null) stack.push(current);
        current = controller.get();
        follow();
        return true;
    }

    /** Lets the app run (timers, server calls), then moves on to any activity it started. */
    private void follow() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("(toast: " + ShadowToast.getTextOfLatestToast() + ")");
            }
            View snackbar = current.findViewById(com.google.android.material.R.id.snackbar_text);
            if (snackbar != null && snackbar.isShown() && snackbars.add(snackbar)) {
                System.out.println("(snackbar: " + ((TextView) snackbar).getText() + ")");
            }
        }
        for (ShadowActivity.IntentForResult next; (next = shadowOf(current).getNextStartedActivityForResult()) != null; ) {
            if (show(next.intent, next.requestCode >= 0)) return;
        }
        if (current.isFinishing()) {
            Activity done = current;
            while (!stack.isEmpty() && stack.peek().isFinishing()) stack.pop();
            if (!stack.isEmpty()) current = stack.pop();
            if (callers.containsKey(done) && current != done) {
                shadowOf(current).receiveResult(callers.remove(done), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                follow();
            }
        }
    }

    /** Taps the map's marker with that title as a person does. */
    private void marker(String title) {
        ShadowMapView.Renderer map = map(current.getWindow().getDecorView());
        map.click(map.markers.stream().filter(m -> title.equals(m.getTitle())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no marker " + title)));
    }

    /** The state of the first map under the view that the app has asked for, or null. */
    private static ShadowMapView.Renderer map(View v) {
        if (v instanceof MapView && v.isShown()) {
            GoogleMap map = ((ShadowMapView) Shadow.extract(v)).map;
            return map == null ? null : ShadowMapView.of(map);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ShadowMapView.Renderer found = map(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Presses hardware keys: digits, and ">" for Enter. */
    private void keys(String keys) {
        for (char c : keys.toCharArray()) {
            int code = c == '>' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + c - '0';
            current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    /** Answers the last permission request of the current activity, or else of the one below it, as a person tapping "Allow" does. */
    private void allow() {
        Activity asking = shadowOf(current).getLastRequestedPermission() != null ? current : stack.peek();
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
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
        // Robolectric loads no page, so a WebView that the app shows once its page has loaded stays hidden.
        if (v instanceof WebView && ((View) v.getParent()).isShown()) {
            System.out.println(indent + "(web page " + shadowOf((WebView) v).getLastLoadedUrl() + ")");
        }
        if (!v.isShown()) return;
        ShadowMapView.Renderer map = v instanceof MapView ? map(v) : null;
        if (map != null) {
            System.out.println(indent + "(map at " + map.camera.target.latitude + "," + map.camera.target.longitude + ", zoom "
                    + map.camera.zoom + ": " + map.polygons.size() + " zones, " + map.polylines.size() + " routes)");
            for (Marker m : map.markers) {
                System.out.println(indent + "(marker " + m.getTitle() + " at " + m.getPosition().latitude + "," + m.getPosition().longitude + ")");
            }
        }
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
