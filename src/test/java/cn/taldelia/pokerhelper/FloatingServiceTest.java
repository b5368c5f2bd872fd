/*
 * Drives FloatingService under Robolectric on a 1080×1920 px screen (360×640 dp at xxhdpi) and
 * checks the overlay bar it adds: its foreground notification, the window's layout parameters, the
 * URL its WebView loads, and how the page's calls change them. Helpers start the service from an
 * intent, find the bar as the newest view in the shadowed window manager, and call the page's
 * Android interface by reflection, idling the main looper after each call. MainActivityTest and
 * VoiceTest reuse these static helpers.
 */
package cn.taldelia.pokerhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.example.assistant.R;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating bar and its controls, as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FloatingServiceTest {

    /**
     * One hour after class load, so a login built from it stays unexpired for the whole run; the
     * auth JSON checks compare against this exact value.
     */
    private static final long FUTURE = System.currentTimeMillis() + 3_600_000L;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Views the shadowed window manager holds for this context, in the order they were added;
     * removing the bar shows up as a smaller count.
     */
    static List<View> windows(Context c) {
        return ((ShadowWindowManagerImpl) Shadow.extract(c.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Takes the last added view, so if the service added more than one this returns the newest;
     * the WebView is then looked up by id inside it.
     */
    static WebView barWebView(FloatingService s) {
        List<View> views = windows(s);
        return views.get(views.size() - 1).findViewById(R.id.webView);
    }

    /**
     * Runs onCreate and then onStartCommand with flags 0 and start id 1; with null extras the
     * intent carries no login at all.
     */
    static FloatingService start(Intent extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FloatingService.class);
        if (extras != null) i.putExtras(extras);
        return Robolectric.buildService(FloatingService.class, i).create().startCommand(0, 1).get();
    }

    /**
     * The extras MainActivity hands the bar; the bar's page receives expireAt as validUntil inside
     * its auth JSON, as the first test checks.
     */
    static Intent login() {
        return new Intent().putExtra("code", "K1").putExtra("expireAt", FUTURE).putExtra("tier", "pro");
    }

    /** Calls a method of the bar's JavaScript interface, as its page does, then lets the main looper run. */
    static Object js(FloatingService s, String name, Object... args) throws Exception {
        Object iface = shadowOf(barWebView(s)).getJavascriptInterface("Android");
        for (Method m : iface.getClass().getMethods()) {
            // Matches on name and argument count only, so boxed arguments such as true or 200 are
            // unboxed by invoke; with two overloads of the same count, the first one returned
            // wins.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object r = m.invoke(iface, args);
                // Runs whatever the call posted to the main thread, so window changes and
                // evaluated JavaScript are visible to the assertions that follow.
                ShadowLooper.idleMainLooper();
                return r;
            }
        }
        throw new NoSuchMethodException(name);
    }

    static WindowManager.LayoutParams window(FloatingService s) {
        return (WindowManager.LayoutParams) barWebView(s).getRootView().getLayoutParams();
    }

    /**
     * Replaces WindowManagerImpl for one test: every addView throws BadTokenException, as a
     * refused overlay window does, so the service's failure path runs.
     */
    @Implements(className = "android.view.WindowManagerImpl")
    public static class RefusingWindowManager {
        @Implementation
        protected void addView(View view, ViewGroup.LayoutParams params) {
            throw new WindowManager.BadTokenException("permission denied for window type");
        }
    }

    @Test
    public void barShowsNotificationWindowAndPageWithLogin() throws Exception {
        FloatingService s = start(login().putExtra("syncCode", "T2"));
        // The service runs in the foreground on channel poker_float, and that channel must also be
        // registered with NotificationManager.
        assertEquals("poker_float", shadowOf(s).getLastForegroundNotification().getChannelId());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("poker_float"));

        WebView web = barWebView(s);
        assertEquals(R.id.rootLayout, web.getRootView().getId());
        WindowManager.LayoutParams p = window(s);
        // Expanded, the bar spans the screen's width, sits at the bottom and uses the overlay
        // window type.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, p.width);
        assertEquals(Gravity.BOTTOM, p.gravity);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, p.type);

        String url = shadowOf(web).getLastLoadedUrl();
        // The query order is fixed: float=1, then auth, type=assistant, the sync code, and a
        // numeric _v.
        assertTrue(url, url.matches("file:///android_asset/poker\\.html\\?float=1&auth=[^&]+&type=assistant&syncCode=T2&_v=\\d+"));
        assertEquals("K1", MainActivityTest.auth(url).getString("code"));
        assertEquals(FUTURE, MainActivityTest.auth(url).getLong("validUntil"));

        // a failed image keeps the page; a voice command keeps its login and sync code
        shadowOf(web).getWebViewClient().onReceivedError(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("file:///android_asset/card.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }, null);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Sent straight to onStartCommand on the running instance rather than through start(), so
        // no second service or window is created.
        s.onStartCommand(new Intent().putExtra("action", "stopVoice"), 0, 2);
        url = shadowOf(web).getLastLoadedUrl();
        assertEquals("K1", MainActivityTest.auth(url).getString("code"));
        assertTrue(url, url.contains("&syncCode=T2&_v="));

        int before = windows(s).size();
        // Destroying the service must remove exactly its one window.
        s.onDestroy();
        assertEquals(before - 1, windows(s).size());

        // Without extras the URL drops both auth and syncCode, keeping float, type and _v.
        FloatingService plain = start(null);
        assertTrue(shadowOf(barWebView(plain)).getLastLoadedUrl()
                .matches("file:///android_asset/poker\\.html\\?float=1&type=assistant&_v=\\d+"));
    }

    @Test
    @Config(shadows = RefusingWindowManager.class)
    public void barWithoutOverlayWindowToastsAndStops() {
        // start() returns even though addView threw, so the service handles the refusal itself,
        // shows the toast and stops itself.
        FloatingService s = start(login());
        assertEquals("无法显示悬浮窗，请检查「显示在其他应用上层」权限", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void barWindowFollowsPageControls() throws Exception {
        FloatingService s = start(login());
        // 360×640 dp at a scale of 3 gives 1080×1920 px; the collapsed bubble is 56 dp, so 168 px
        // square.
        int w = 1080, h = 1920, size = 56 * 3;

        // Collapsed, the window is anchored top-left and placed in the bottom-right corner: x =
        // 1080 − 168 = 912, y = 1920 − 168 = 1752.
        js(s, "collapseFloat", true);
        WindowManager.LayoutParams p = window(s);
        assertEquals(Gravity.TOP | Gravity.LEFT, p.gravity);
        assertEquals(size, p.width);
        assertEquals(size, p.height);
        assertEquals(w - size, p.x);
        assertEquals(h - size, p.y);
        // moveFloat takes dp: −10 moves x by −30 px to 882, while +5 would push y to 1767, past
        // the bottom edge, so y stays clamped at 1752.
        js(s, "moveFloat", -10, 5);
        assertEquals(w - size - 30, window(s).x);
        assertEquals(h - size, window(s).y);

        // Expanding restores the bottom-anchored full-width bar, resets both offsets and tells the
        // page through syncFloatExpand().
        js(s, "collapseFloat", false);
        p = window(s);
        assertEquals(Gravity.BOTTOM, p.gravity);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, p.width);
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, p.height);
        assertEquals(0, p.x);
        assertEquals(0, p.y);
        assertTrue(shadowOf(barWebView(s)).getLastEvaluatedJavascript().contains("syncFloatExpand()"));

        // Heights are in dp too: 200 gives 600 px, while 1000 dp (3000 px) is capped at 45% of the
        // screen, (int)(1920 × 0.45) = 864.
        js(s, "setFloatHeight", 200);
        assertEquals(600, window(s).height);
        js(s, "setFloatHeight", 1000);
        assertEquals((int) (h * 0.45), window(s).height);
        js(s, "setFloatHeight", 200);
        // Expanded, x stays 0 because the bar is full width; a y of 100 dp gives 300 px, counted
        // up from the bottom gravity.
        js(s, "moveFloat", 7, 100);
        assertEquals(0, window(s).x);
        assertEquals(300, window(s).y);
        // y is clamped between 0 and the screen height minus the bar's 600 px, so 1920 − 600 =
        // 1320.
        js(s, "moveFloat", 0, 1000);
        assertEquals(h - 600, window(s).y);
        js(s, "moveFloat", 0, -1000);
        assertEquals(0, window(s).y);

        // true clears FLAG_ALT_FOCUSABLE_IM, letting the bar's page take keyboard input; false
        // sets the flag again.
        js(s, "setImeTarget", true);
        assertEquals(0, window(s).flags & WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        js(s, "setImeTarget", false);
        assertTrue((window(s).flags & WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM) != 0);

        Object barId = js(s, "getNativeDeviceId");
        assertEquals(MainActivityTest.page(MainActivityTest.launch(null).get()).getNativeDeviceId(), barId);
    }

    @Test
    public void barButtonsOpenMainOrTableOrClose() throws Exception {
        FloatingService s = start(login());
        // openMain starts MainActivity with fromFloat and the login's code, and the bar stops
        // itself.
        js(s, "openMain");
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("fromFloat", false));
        assertEquals("K1", main.getStringExtra("code"));
        assertTrue(shadowOf(s).isStoppedBySelf());

        s = start(login());
        // openRoom hands over with loadRoom; launching MainActivity with that intent shows
        // room.html with the same login in its auth.
        js(s, "openRoom");
        Intent room = shadowOf(app).getNextStartedActivity();
        assertTrue(room.getBooleanExtra("loadRoom", false));
        assertTrue(shadowOf(s).isStoppedBySelf());
        String url = MainActivityTest.url(Robolectric.buildActivity(MainActivity.class, room).setup().get());
        assertTrue(url, url.startsWith("file:///android_asset/room.html?auth="));
        assertEquals("K1", MainActivityTest.auth(url).getString("code"));

        s = start(login());
        assertFalse(shadowOf(s).isStoppedBySelf());
        js(s, "closeFloat");
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
