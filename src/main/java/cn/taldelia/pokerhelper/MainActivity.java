package cn.taldelia.pokerhelper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.net.URLEncoder;

import org.json.JSONObject;

import com.example.assistant.R;

/**
 * WebView 登录页（assets/poker.html 或 room.html），登录成功后启动 FloatingService 悬浮窗。
 */
public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_OVERLAY = 1001;
    private static final int REQUEST_RECORD_AUDIO = 1002;
    private static final int REQUEST_VOICE = 1003;

    private WebView loginWebView;
    private String pendingSyncCode;
    private String pendingCode = null;
    private long pendingExpire = 0;
    private String pendingTier = "basic";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Read before the page loads because onLoginSuccess consults it when the page calls back.
        fromFloat = getIntent().getBooleanExtra("fromFloat", false);

        // 带 requestAudio 启动且尚未授予录音权限时，弹出系统授权
        if (getIntent().getBooleanExtra("requestAudio", false)) {
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.RECORD_AUDIO)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // The answer arrives in onRequestPermissionsResult, which starts FloatingService
                // and finishes this activity whether or not recording was granted.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.RECORD_AUDIO},
                        REQUEST_RECORD_AUDIO);
            }
        }

        loginWebView = findViewById(R.id.loginWebView);
        findViewById(R.id.btnPanel);

        boolean loadRoom = getIntent().getBooleanExtra("loadRoom", false);

        try {
            WebSettings ws = loginWebView.getSettings();
            ws.setJavaScriptEnabled(true);
            ws.setDomStorageEnabled(true);
            ws.setAllowFileAccess(true);
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            ws.setBuiltInZoomControls(false);
            ws.setDisplayZoomControls(false);

            // 接收 auth token（卡密信息传递给 WebView）
            String code = getIntent().getStringExtra("code");
            long expire = getIntent().getLongExtra("expireAt", 0);
            String tier = getIntent().getStringExtra("tier");

            // Intent 未带授权时，回退到本地保存的未过期授权态
            boolean hasIntentAuth = code != null && !code.isEmpty();
            boolean roomMode = loadRoom;
            // Auth carried by the Intent wins; only without it is the saved record used, and a
            // saved "room" mode opens the room page even when loadRoom is false.
            if (!hasIntentAuth) {
                Auth savedAuth = getSavedAuth();
                if (savedAuth != null) {
                    code = savedAuth.code;
                    expire = savedAuth.until;
                    tier = savedAuth.tier;
                    if ("room".equals(savedAuth.mode)) roomMode = true;
                }
            }

            String url = roomMode
                    ? "file:///android_asset/room.html"
                    : "file:///android_asset/poker.html";

            loginWebView.loadUrl(appendAuth(url, code, expire, tier));
        } catch (Exception e) {
            Toast.makeText(this, "页面加载失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // 注入 JS 接口
        loginWebView.addJavascriptInterface(this, "Android");

        loginWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hook showApp/showAdmin 调用 Android.onLoginSuccess()
                view.evaluateJavascript(
                    "(function(){" +
                        "  if (window._androidHooked) return; window._androidHooked=true;" +
                        "  var origShowApp = window.showApp;" +
                        "  window.showApp = function(){" +
                        "    if (origShowApp) origShowApp();" +
                        "    try { window.Android.onLoginSuccess(); } catch(e) {}" +
                        "  };" +
                        "  var origShowAdmin = window.showAdmin;" +
                        "  window.showAdmin = function(){" +
                        "    if (origShowAdmin) origShowAdmin();" +
                        "    try { window.Android.onLoginSuccess(); } catch(e) {}" +
                        "  };" +
                        "})()", null);

                String version = "";
                try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception e) {}
                view.evaluateJavascript("window.__APP_TYPE='assistant';if(window.__setDiag)window.__setDiag('" + version + "','小助手');if(window.applyAppBranding)window.applyAppBranding();", null);
            }
        });

        findViewById(R.id.btnClose).setOnClickListener(v -> {
            // Only the service stops; this activity stays open.
            stopService(new Intent(MainActivity.this, FloatingService.class));
            Toast.makeText(this, "已关闭悬浮记牌器", Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // 带 requestAudio 的新 Intent：未授予录音权限时弹出系统授权
        if (intent.getBooleanExtra("requestAudio", false)) {
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.RECORD_AUDIO)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.RECORD_AUDIO},
                        REQUEST_RECORD_AUDIO);
            }
        }
    }

    // ========== JS 接口 ==========

    /** 供 Web 页面获取设备唯一 ID */
    @JavascriptInterface
    public String getNativeDeviceId() {
        return DeviceId.get(this);
    }

    /** JS 调用：登录成功后传回 { code, validUntil, tier } */
    @JavascriptInterface
    public void passLogin(String json) {
        try {
            JSONObject o = new JSONObject(json);
            // A missing "code" leaves pendingCode null; saveAuth then stores it as "".
            pendingCode = o.optString("code", null);
            pendingExpire = o.optLong("validUntil", 0);
            pendingTier = o.optString("tier", "basic");
            // 持久化登录态
            saveAuth(pendingCode, pendingExpire, pendingTier, "poker");
        } catch (Exception e) {
            // Only the code is reset on a parse failure; pendingExpire and pendingTier keep their
            // earlier values.
            pendingCode = null;
        }
    }

    /** JS 调用：检查悬浮窗权限后直接启动悬浮窗 */
    @JavascriptInterface
    public void startFloat() {
        // JavaScript interface methods are called off the main thread, so permission prompts and
        // activity changes are posted to the UI thread.
        runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_OVERLAY);
                Toast.makeText(this, "请先开启「显示在其他应用上层」权限", Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(MainActivity.this, FloatingService.class);
            startForegroundService(intent);
            finish();
        });
    }

    /** JS 调用：开始录音，结果回传到当前 WebView */
    @JavascriptInterface
    public void startVoice() {
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.RECORD_AUDIO)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Its own request code: once granted, onRequestPermissionsResult starts voice again.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.RECORD_AUDIO},
                    REQUEST_VOICE);
            return;
        }
        // Set before the start intent so the service knows which WebView receives the voice
        // results.
        FloatingService.voiceTarget = loginWebView;
        Intent voiceIntent = new Intent(MainActivity.this, FloatingService.class);
        voiceIntent.putExtra("action", "startVoice");
        startService(voiceIntent);
    }

    /** JS 调用：停止录音 */
    @JavascriptInterface
    public void stopVoice() {
        Intent voiceIntent = new Intent(MainActivity.this, FloatingService.class);
        voiceIntent.putExtra("action", "stopVoice");
        // voiceTarget stays set: the final result arrives only after the stop.
        startService(voiceIntent);
    }

    @JavascriptInterface
    public void startFloat(String syncCode) {
        // Kept in a field so startFloatService can attach it as the "syncCode" extra.
        this.pendingSyncCode = syncCode;
        // Without overlay permission the settings screen comes first; onActivityResult then starts
        // the service with the sync code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            runOnUiThread(() -> {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())), REQUEST_OVERLAY);
                Toast.makeText(this, "请先开启「显示在其他应用上层」权限", Toast.LENGTH_LONG).show();
            });
            return;
        }
        startFloatService();
    }

    /** JS 调用：打开房间页 */
    @JavascriptInterface
    public void openRoom() {
        runOnUiThread(() -> {
            // Any running floating window is stopped before switching to the room page.
            try { stopService(new Intent(MainActivity.this, FloatingService.class)); } catch (Exception e) {}
            // Prefer the login just passed from the page, then fall back to the saved record.
            String code = pendingCode;
            long expire = pendingExpire;
            String tier = pendingTier;
            if (code == null || code.isEmpty()) {
                Auth savedAuth = getSavedAuth();
                if (savedAuth != null) {
                    code = savedAuth.code;
                    expire = savedAuth.until;
                    tier = savedAuth.tier;
                }
            }
            String url = appendAuth("file:///android_asset/room.html", code, expire, tier);
            // Only the mode key changes, so the next launch opens the room page while the saved
            // login is still valid.
            saveAuthMode("room");
            try {
                loginWebView.loadUrl(url);
            } catch (Exception e) {
                Toast.makeText(this, "房间页加载失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    // 标记是否从悬浮窗跳入，此时登录成功不再启动悬浮窗
    private boolean fromFloat = false;

    /** JS 调用：由注入的 showApp/showAdmin 钩子在登录成功后触发 */
    @JavascriptInterface
    public void onLoginSuccess() {
        // 从悬浮窗跳入时不处理
        if (fromFloat) {
            // The floating window that opened this activity is already running.
            return;
        }
        runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_OVERLAY);
                Toast.makeText(this, "请先开启「显示在其他应用上层」权限", Toast.LENGTH_LONG).show();
                return;
            }
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.RECORD_AUDIO)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // The floating window is started from onRequestPermissionsResult once the user
                // answers, granted or not.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.RECORD_AUDIO},
                        REQUEST_RECORD_AUDIO);
            } else {
                startFloatService();
            }
        });
    }

    private void startFloatService() {
        Intent intent = new Intent(MainActivity.this, FloatingService.class);
        // 传递登录信息给 FloatingService（统一存为 code/expireAt/tier）
        if (pendingCode != null) {
            // Only a login delivered through passLogin in this activity instance is forwarded;
            // auth read from preferences in onCreate is not put into these extras.
            intent.putExtra("code", pendingCode);
            intent.putExtra("expireAt", pendingExpire);
            intent.putExtra("tier", pendingTier);
        }
        if (pendingSyncCode != null) {
            intent.putExtra("syncCode", pendingSyncCode);
        }
        startForegroundService(intent);
        // The activity closes once the service is started; the floating window takes over.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO) {
            // 无论是否授权都启动悬浮窗
            startFloatService();
        } else if (requestCode == REQUEST_VOICE && grantResults.length > 0
                && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            startVoice();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OVERLAY) {
            // resultCode is ignored; the overlay permission itself is checked again after
            // returning from the settings screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
                startFloatService();
            } else {
                Toast.makeText(this, "未获得悬浮窗权限，无法显示", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // ========== 登录态持久化 ==========

    private static final String PREFS_NAME = "assistant_auth";

    private static class Auth {
        /**
         * until is an epoch-millisecond expiry; mode is "poker" or "room".
         */
        String code; long until; String tier; String mode;
    }

    private void saveAuth(String code, long until, String tier, String mode) {
        try {
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit().putString("code", code == null ? "" : code)
                    .putLong("until", until)
                    .putString("tier", tier == null ? "basic" : tier)
                    .putString("mode", mode == null ? "poker" : mode)
                    .apply();
        } catch (Exception ignored) {}
    }

    private void saveAuthMode(String mode) {
        // code, until and tier are left untouched.
        try { getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString("mode", mode).apply(); }
        catch (Exception ignored) {}
    }

    /** 读取已保存的授权态；过期则清空并返回 null，缺少卡密时返回 null */
    private Auth getSavedAuth() {
        try {
            SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            long until = sp.getLong("until", 0);
            // until defaults to 0 when absent, so a missing or expired timestamp (epoch millis,
            // compared with currentTimeMillis) wipes every saved key, code, tier and mode
            // included, and reports no login.
            if (until <= System.currentTimeMillis()) {
                sp.edit().clear().apply();
                return null;
            }
            String code = sp.getString("code", null);
            // saveAuth stores "" for a null code, so an unexpired record without a card code still
            // counts as logged out.
            if (code == null || code.isEmpty()) return null;
            Auth a = new Auth();
            a.code = code;
            a.until = until;
            a.tier = sp.getString("tier", "basic");
            a.mode = sp.getString("mode", "poker");
            return a;
        } catch (Exception e) {
            return null;
        }
    }

    // ========== URL 授权 base64 ==========

    private String appendAuth(String url, String code, long until, String tier) {
        // Without a card code the page opens unauthenticated, as a login page.
        if (code == null || code.isEmpty()) return url;
        String b64 = buildAuthBase64(code, until, tier);
        // An encoding failure yields "", and the page then loads without any auth parameter.
        if (b64.isEmpty()) return url;
        try {
            // Example: code "AB", until 5, tier null gives
            // {"code":"AB","validUntil":5,"tier":"basic"}, Base64 without line breaks, then
            // URL-encoded because Base64 can contain '+', '/' and '='.
            return url + "?auth=" + URLEncoder.encode(b64, "UTF-8") + "&type=assistant";
        } catch (Exception e) { return url; }
    }

    private String buildAuthBase64(String code, long until, String tier) {
        try {
            String j = "{\"code\":\"" + code + "\",\"validUntil\":" + until +
                    ",\"tier\":\"" + (tier == null ? "basic" : tier) + "\"}";
            return Base64.encodeToString(j.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) { return ""; }
    }
}
