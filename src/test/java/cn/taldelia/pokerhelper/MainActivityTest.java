/*
 * Launches MainActivity under Robolectric and drives it as its page would, through the object
 * registered as the Android interface, which casts to MainActivity. Each test then checks the URL
 * the login WebView loads, the assistant_auth preferences, the permission requests, and which
 * FloatingService intents are started or stopped. A login comes from intent extras, from saved
 * preferences, or from the page's passLogin; the intent's login beats the saved one. In these
 * tests, starting the bar after a login checks the overlay permission and then the microphone
 * before any service intent is sent.
 */
package cn.taldelia.pokerhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import com.example.assistant.R;

import java.net.URLDecoder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's saved login, page interface and buttons, run through the launched activity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One hour ahead, so saved and passed logins stay valid; LOGIN is the JSON the page hands to
     * passLogin, with validUntil as its expiry.
     */
    private static final long FUTURE = System.currentTimeMillis() + 3_600_000L;
    private static final String LOGIN = "{\"code\":\"K1\",\"validUntil\":" + FUTURE + ",\"tier\":\"pro\"}";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs the whole launch lifecycle, so the first URL has been loaded when this returns;
     * a null intent is a plain launch.
     */
    static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static String url(MainActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.loginWebView)).getLastLoadedUrl();
    }

    /**
     * The registered interface is cast back to MainActivity, so tests call its page methods
     * directly.
     */
    static MainActivity page(MainActivity a) {
        return (MainActivity) shadowOf((WebView) a.findViewById(R.id.loginWebView)).getJavascriptInterface("Android");
    }

    /** The JSON that the page's auth parameter carries. */
    static JSONObject auth(String url) throws Exception {
        // Reverses the encoding in three steps: URL-decode the parameter, Base64-decode it to
        // UTF-8 text, then parse that text as JSON.
        String b64 = URLDecoder.decode(Uri.parse(url).getQueryParameter("auth"), "UTF-8");
        return new JSONObject(new String(Base64.decode(b64, Base64.DEFAULT), "UTF-8"));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("assistant_auth", Context.MODE_PRIVATE);
    }

    /**
     * Writes a saved login the way MainActivity stores it: code S1, the expiry under until, tier
     * vip, and the page to reopen under mode.
     */
    private void save(long until, String mode) {
        prefs().edit().putString("code", "S1").putLong("until", until).putString("tier", "vip").putString("mode", mode).commit();
    }

    /**
     * Takes the next started service intent off Robolectric's queue and fails unless it targets
     * FloatingService; each call consumes one intent.
     */
    private Intent startedBar() {
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(FloatingService.class.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void savedLoginOpensPageWithAuthUnlessExpiredAndIntentWins() throws Exception {
        // mode poker reopens poker.html with the saved login as auth, followed by type=assistant.
        save(FUTURE, "poker");
        String url = url(launch(null).get());
        assertTrue(url, url.startsWith("file:///android_asset/poker.html?auth=") && url.endsWith("&type=assistant"));
        JSONObject a = auth(url);
        assertEquals("S1", a.getString("code"));
        assertEquals(FUTURE, a.getLong("validUntil"));
        assertEquals("vip", a.getString("tier"));

        save(FUTURE, "room");
        assertTrue(url(launch(null).get()).startsWith("file:///android_asset/room.html?auth="));

        // Extras in the launching intent win over the saved login: I1, not S1.
        Intent carried = new Intent().putExtra("code", "I1").putExtra("expireAt", FUTURE).putExtra("tier", "pro");
        assertEquals("I1", auth(url(launch(carried).get())).getString("code"));

        // An expiry one millisecond in the past falls back to the bare login page and clears every
        // saved key.
        save(System.currentTimeMillis() - 1, "room");
        assertEquals("file:///android_asset/poker.html", url(launch(null).get()));
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void passLoginPersistsAndBadJsonClearsPendingCode() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = launch(null).get();
        // passLogin saves the login with mode poker, and a fresh launch reads it back as auth.
        page(a).passLogin(LOGIN);
        assertEquals("K1", prefs().getString("code", null));
        assertEquals(FUTURE, prefs().getLong("until", 0));
        assertEquals("pro", prefs().getString("tier", null));
        assertEquals("poker", prefs().getString("mode", null));
        assertEquals("K1", auth(url(launch(null).get())).getString("code"));

        // Unparseable JSON empties the pending login, so the bar gets no code even though K1 is
        // still saved, while the sync code T9 still goes through.
        page(a).passLogin("{not json");
        page(a).startFloat("T9");
        // Lets work posted by the page call run before the service intent is read.
        ShadowLooper.idleMainLooper();
        Intent bar = startedBar();
        assertNull(bar.getStringExtra("code"));
        assertEquals("T9", bar.getStringExtra("syncCode"));
    }

    @Test
    public void loginSuccessStartsBarAfterPermissions() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity a = launch(null).get();
        page(a).passLogin(LOGIN);
        // With both permissions present, the bar gets the passed login's code, expireAt and tier,
        // and the activity finishes.
        page(a).onLoginSuccess();
        ShadowLooper.idleMainLooper();
        Intent bar = startedBar();
        assertEquals("K1", bar.getStringExtra("code"));
        assertEquals(FUTURE, bar.getLongExtra("expireAt", 0));
        assertEquals("pro", bar.getStringExtra("tier"));
        assertTrue(a.isFinishing());

        // opened from the bar: the bar runs already
        MainActivity fromFloat = launch(new Intent().putExtra("fromFloat", true)).get();
        // Neither a service intent nor finish() follows.
        page(fromFloat).onLoginSuccess();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(fromFloat.isFinishing());
    }

    @Test
    public void loginSuccessWithoutOverlayOpensSettingsThenChecksAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity a = launch(null).get();
        // No overlay permission: the settings screen for this package is opened for a result and a
        // toast is shown, with no bar yet.
        page(a).onLoginSuccess();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals("请先开启「显示在其他应用上层」权限", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // Each result checks the permission again: still missing gives a second toast and no bar;
        // granted starts the bar and finishes the activity.
        shadowOf(a).receiveResult(settings, 0, null);
        assertEquals("未获得悬浮窗权限，无法显示", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(a).receiveResult(settings, 0, null);
        startedBar();
        assertTrue(a.isFinishing());
    }

    @Test
    public void loginSuccessWithoutAudioAsksThenStartsBarWhateverTheAnswer() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = launch(null).get();
        // Overlay allowed but microphone not granted: RECORD_AUDIO is requested before anything
        // starts.
        page(a).onLoginSuccess();
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(app).getNextStartedService());
        // Even a denied answer starts the bar and finishes the activity.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        startedBar();
        assertTrue(a.isFinishing());

        // the bar's requestAudio: asked in onCreate, and again in onNewIntent
        Intent ask = new Intent().putExtra("requestAudio", true);
        ActivityController<MainActivity> asked = launch(ask);
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(asked.get()).getLastRequestedPermission().requestedPermissions[0]);
        ActivityController<MainActivity> plain = launch(null);
        assertNull(shadowOf(plain.get()).getLastRequestedPermission());
        plain.newIntent(ask);
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(plain.get()).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void startVoiceWithoutAudioAsksThenStartsVoice() {
        MainActivity a = launch(null).get();
        // Without the microphone, startVoice only requests it; the granted result then starts
        // FloatingService with action startVoice and leaves the activity open.
        page(a).startVoice();
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("startVoice", startedBar().getStringExtra("action"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void startFloatStartsBarWithoutExtrasOrAsksForOverlay() throws Exception {
        MainActivity a = launch(null).get();
        // No-argument startFloat without overlay opens the settings screen and keeps the activity.
        page(a).startFloat();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        assertFalse(a.isFinishing());

        ShadowSettings.setCanDrawOverlays(true);
        page(a).startFloat();
        ShadowLooper.idleMainLooper();
        // With overlay allowed and no login passed, the service intent carries no extras at all.
        assertNull(startedBar().getExtras());
        assertTrue(a.isFinishing());

        // the table's sync code reaches the bar's URL together with the login, after the overlay permission
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity b = launch(null).get();
        // The login and sync code are held across the settings round trip, and both reach the
        // intent sent once the result confirms the permission.
        page(b).passLogin(LOGIN);
        page(b).startFloat("T1");
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(b).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(b.isFinishing());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(b).receiveResult(settings, 0, null);
        Intent bar = startedBar();
        assertEquals("K1", bar.getStringExtra("code"));
        assertEquals("T1", bar.getStringExtra("syncCode"));
        // Feeding that intent to a real service shows both reach the bar's URL, with the sync code
        // just before _v.
        FloatingService s = Robolectric.buildService(FloatingService.class, bar).create().startCommand(0, 1).get();
        String barUrl = shadowOf(FloatingServiceTest.barWebView(s)).getLastLoadedUrl();
        assertEquals("K1", auth(barUrl).getString("code"));
        assertTrue(barUrl, barUrl.contains("&syncCode=T1&_v="));
    }

    @Test
    public void openRoomStopsBarLoadsTableAndRemembersIt() throws Exception {
        save(FUTURE, "poker");
        MainActivity a = launch(null).get();
        // openRoom stops the bar, loads room.html with the saved login, and saves mode room so the
        // next launch reopens it.
        page(a).openRoom();
        ShadowLooper.idleMainLooper();
        assertEquals(FloatingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        String url = url(a);
        assertTrue(url, url.startsWith("file:///android_asset/room.html?auth="));
        assertEquals("S1", auth(url).getString("code"));
        assertEquals("room", prefs().getString("mode", null));
        assertTrue(url(launch(null).get()).startsWith("file:///android_asset/room.html?auth="));

        // a login passed by the page comes first
        page(a).passLogin(LOGIN);
        page(a).openRoom();
        ShadowLooper.idleMainLooper();
        assertEquals("K1", auth(url(a)).getString("code"));
    }

    @Test
    public void closeButtonStopsBarAndStays() {
        MainActivity a = launch(null).get();
        // The close button stops the bar and shows a toast but keeps the activity open.
        a.findViewById(R.id.btnClose).performClick();
        assertEquals(FloatingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(a.isFinishing());
        assertEquals("已关闭悬浮记牌器", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceIdIsStableAndFallsBackToSavedUuid() throws Exception {
        // DeviceId keeps its result in a static field; clearing it before each launch forces the
        // id to be worked out again, and clearing it at the end keeps other tests from seeing this
        // one's value.
        java.lang.reflect.Field cached = DeviceId.class.getDeclaredField("cached");
        cached.setAccessible(true);
        // Each of these ANDROID_ID values is rejected and the id becomes u_ plus a 36-character
        // UUID; it is the same every time even with the cache cleared, so it is kept somewhere
        // else and read back.
        String[] bad = {"", "null", "9774d56d682e549c", "0000000000000000"};
        String first = null;
        for (String id : bad) {
            cached.set(null, null);
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
            String got = page(launch(null).get()).getNativeDeviceId();
            assertTrue(id + " -> " + got, got.matches("u_[0-9a-f-]{36}"));
            if (first == null) first = got;
            assertEquals(first, got);
        }
        cached.set(null, null);
        // A usable ANDROID_ID takes priority over the kept UUID and is prefixed a_; repeated calls
        // return it unchanged.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        MainActivity a = launch(null).get();
        assertEquals("a_abc123", page(a).getNativeDeviceId());
        assertEquals("a_abc123", page(a).getNativeDeviceId());
        assertNotEquals(first, page(a).getNativeDeviceId());
        cached.set(null, null);
    }
}
