/*
 * Runs a service that shows an overlay window holding a WebView with a bundled page, and streams
 * microphone audio to a speech-recognition WebSocket. onCreate builds the window and exposes a
 * script bridge named Android; its methods post work to the main thread to resize, move, collapse
 * or close the overlay, open the main activity, or start and stop voice. onStartCommand stores the
 * login code, expiry, tier and sync code from the intent, then reloads the page with them. Results
 * and status from recognition are pushed into the page by evaluateJavascript, to voiceTarget when
 * attached, else to the overlay.
 */
package cn.taldelia.pokerhelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.example.assistant.R;

public class FloatingService extends Service {
    private View floatView;
    private WindowManager windowManager;
    private WebView webView;
    /**
     * Login code from onStartCommand; while it is null, openMain, openRoom and buildFloatUrl pass
     * no login data.
     */
    private String fCode = null;
    private WindowManager.LayoutParams params;
    /**
     * screenW and screenH are measured once in onCreate, and collapseFloat, setFloatHeight and
     * moveFloat use them as the bounds.
     */
    private int screenW, screenH, expandedH;
    private float density;
    private static final String POKER_URL = "file:///android_asset/poker.html?float=1";
    private static final String FALLBACK_URL = "file:///android_asset/poker.html?float=1";
    private static final String CHANNEL_ID = "poker_float";
    private static final int NOTIFY_ID = 1;
    private long fExpire = 0;
    private String fTier = "basic";
    private String fSyncCode;
    private static final String PREFS_NAME = "poker_float_pos";
    private static final int EXPANDED_HEIGHT_DP = 340;
    /**
     * Last pixel height applied by setFloatHeight, so a repeated request for the same height can
     * skip the window update.
     */
    private int lastFloatH = -1;
    private Handler mainHandler;

    // ===== 原生录音 + WebSocket 语音识别 =====
    private static final String ASR_WS_URL = "wss://poker-helper.example/ws/asr";
    private static final int ASR_SAMPLE_RATE = 16000;
    private static final int ASR_FRAME_MS = 40;
    /**
     * Bytes per frame: 16000 samples/s × 2 bytes per 16-bit mono sample × 40 ms / 1000 = 1280
     * bytes.
     */
    private static final int ASR_FRAME_BYTES = ASR_SAMPLE_RATE * 2 * ASR_FRAME_MS / 1000;
    private android.media.AudioRecord asrAudio;
    private Thread asrRecordThread;
    private org.java_websocket.client.WebSocketClient asrWs;
    /**
     * Volatile because the main, WebSocket and recording threads all touch them. voiceActive marks
     * a running session, asrWsOpen allows audio to be sent, and asrStopping makes the next final
     * result close the socket.
     */
    private volatile boolean voiceActive = false, asrWsOpen = false, asrStopping = false;
    /** 若设置且仍挂在窗口上，语音结果回填到这个 WebView，否则回填到悬浮窗自身 */
    public static WebView voiceTarget = null;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Bridge methods run on a WebView background thread, so window and WebView work goes
        // through this handler to the main thread.
        mainHandler = new Handler(Looper.getMainLooper());
        try {
            // On Android O and later a low-importance channel and notification are created and the
            // service moves to the foreground; any failure here is swallowed so the overlay still
            // tries to appear.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel c = new NotificationChannel(CHANNEL_ID, "记牌器", NotificationManager.IMPORTANCE_LOW);
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if(nm!=null) nm.createNotificationChannel(c);
                Notification.Builder nb = new Notification.Builder(this, CHANNEL_ID);
                nb.setContentTitle("记牌器运行中").setContentText("悬浮记牌条已开启").setSmallIcon(android.R.drawable.ic_menu_view);
                startForeground(NOTIFY_ID, nb.build());
            }
        } catch (Exception ignored) {}
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        floatView = LayoutInflater.from(this).inflate(R.layout.floating_view, null);
        // TYPE_APPLICATION_OVERLAY is the overlay type from O on; older releases use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        density = getResources().getDisplayMetrics().density;
        // 用 getRealSize 取含 nav bar 的完整屏幕尺寸
        android.view.Display display = windowManager.getDefaultDisplay();
        android.graphics.Point realSize = new android.graphics.Point();
        display.getRealSize(realSize);
        screenW = realSize.x; screenH = realSize.y;
        // 340 dp in pixels, truncated: at density 2.75 that is 935 px.
        expandedH = (int)(EXPANDED_HEIGHT_DP * density);
        // Full width, content height, anchored to the bottom; FLAG_NOT_TOUCH_MODAL lets touches
        // outside the window reach the app beneath, and setImeTarget toggles FLAG_ALT_FOCUSABLE_IM
        // later.
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM;
        params.x = 0; params.y = 0;
        // Without overlay permission addView throws; the service stops before the WebView is set
        // up, so webView stays null and the methods that check it do nothing.
        try { windowManager.addView(floatView, params); } catch (Exception e) {
            Toast.makeText(this, "无法显示悬浮窗，请检查「显示在其他应用上层」权限", Toast.LENGTH_LONG).show(); stopSelf(); return;
        }
        webView = floatView.findViewById(R.id.webView);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        // Each annotated method here is callable from page script as Android.methodName.
        webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void openMain() {
                    mainHandler.post(() -> {
                        Intent mi = new Intent(FloatingService.this, MainActivity.class);
                        mi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mi.putExtra("fromFloat", true);
                        // Passes the current login so the activity can use it; NEW_TASK is needed
                        // to start an activity from a service context. The service then stops, and
                        // onDestroy removes the overlay.
                        if (fCode != null) { mi.putExtra("code", fCode); mi.putExtra("expireAt", fExpire); mi.putExtra("tier", fTier); }
                        getApplicationContext().startActivity(mi);
                        stopForeground(true); stopSelf();
                    });
                }
                @JavascriptInterface public void startVoice() {
                    // Started from the bar, so its results go to the bar, not to the main page.
                    voiceTarget = null;
                    mainHandler.post(() -> startVoiceRecognition());
                }
                @JavascriptInterface public void stopVoice() {
                    mainHandler.post(() -> stopVoiceRecognition());
                }
                @JavascriptInterface public void closeFloat() {
                    // Called on the bridge thread; onDestroy then removes the window and stops
                    // voice.
                    stopSelf();
                }
                /** ownInput 为 true 时清除 FLAG_ALT_FOCUSABLE_IM，让悬浮窗自身的输入框能用输入法；否则重新设上 */
                @JavascriptInterface public void setImeTarget(boolean ownInput) {
                    mainHandler.post(() -> {
                        try {
                            if (ownInput) params.flags &= ~WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
                            else params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
                            windowManager.updateViewLayout(floatView, params);
                        } catch (Exception ignored) {}
                    });
                }
                /** 拉起主页并进入牌桌，然后关闭悬浮窗 */
                @JavascriptInterface public void openRoom() {
                    mainHandler.post(() -> {
                        // 先拉起主页到牌桌，再关闭悬浮窗
                        try {
                            Intent mi = new Intent(FloatingService.this, MainActivity.class);
                            mi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mi.putExtra("loadRoom", true);
                            if (fCode != null) { mi.putExtra("code", fCode); mi.putExtra("expireAt", fExpire); mi.putExtra("tier", fTier); }
                            startActivity(mi);
                        } catch (Exception ignored) {}
                        try { stopSelf(); } catch (Exception ignored) {}
                    });
                }
                /** 返回稳定的设备 ID */
                @JavascriptInterface public String getNativeDeviceId() { return DeviceId.get(FloatingService.this); }
                @JavascriptInterface
                public void collapseFloat(boolean collapsed) {
                    mainHandler.post(() -> {
                        try {
                            if (collapsed) {
                                // 收起：缩成右下角的小按钮
                                int btnSize = (int)(56 * density);
                                params.gravity = Gravity.TOP | Gravity.LEFT;
                                params.width = btnSize; params.height = btnSize;
                                params.x = Math.max(0, screenW - btnSize); params.y = Math.max(0, screenH - btnSize);
                            } else {
                                // 展开：强制 gravity=BOTTOM + 全宽
                                params.gravity = Gravity.BOTTOM;
                                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                params.x = 0; params.y = 0;
                            }
                            windowManager.updateViewLayout(floatView, params);
                            // Only on expanding, the WebView that was laid out at button size is
                            // laid out again, and the page is told to drop its collapsed state.
                            if (!collapsed) {
                                // 展开后强制 WebView 重新布局 + 触发 JS 端状态同步
                                webView.post(() -> {
                                    try {
                                        webView.requestLayout();
                                        webView.invalidate();
                                        // 主动通知 JS 端已展开
                                        webView.evaluateJavascript(
                                            "(function(){" +
                                            "  document.body.classList.remove('collapsed');" +
                                            "  document.body.classList.add('float-mode');" +
                                            "  window.dispatchEvent(new Event('resize'));" +
                                            "  if (typeof syncFloatExpand === 'function') syncFloatExpand();" +
                                            "})()", null);
                                    } catch (Exception ignored) {}
                                });
                            }
                        } catch (Exception ignored) {}
                    });
                }
                @JavascriptInterface
                public void setFloatHeight(int cssPx) {
                    mainHandler.post(() -> {
                        try {
                            // CSS pixels times density, at least 1 and at most 45% of the screen
                            // height: 200 CSS px at density 3 is 600 px, under the 1080 px cap of
                            // a 2400 px screen.
                            int targetH = Math.max(1, Math.round(cssPx * density));
                            int maxH = (int)(screenH * 0.45);
                            if (targetH > maxH) targetH = maxH;
                            // Skips only when both the remembered height and the window height
                            // already match.
                            if (targetH == lastFloatH && params.height == targetH) return;
                            lastFloatH = targetH;
                            // 确保处于展开模式
                            params.gravity = Gravity.BOTTOM;
                            params.width = WindowManager.LayoutParams.MATCH_PARENT;
                            params.height = targetH;
                            windowManager.updateViewLayout(floatView, params);

                        // 延迟二次布局：等 WebView 排版稳定后再精确调整
                        webView.postDelayed(() -> {
                            try {
                                int adjH = Math.max(1, Math.round(cssPx * density));
                                int maxAdjH = (int)(screenH * 0.45);
                                if (adjH > maxAdjH) adjH = maxAdjH;
                                if (adjH != lastFloatH) lastFloatH = adjH;
                                params.height = adjH;
                                windowManager.updateViewLayout(floatView, params);
                            } catch(Exception ignored) {}
                        }, 80);
                        } catch (Exception ignored) {}
                    });
                }

                @JavascriptInterface
                public void moveFloat(int dx, int dy) {
                    mainHandler.post(() -> {
                        try {
                            // MATCH_PARENT is a negative constant, so it is replaced by the screen
                            // size; a full-width window then has maxX 0 and x stays 0.
                            int width = params.width == WindowManager.LayoutParams.MATCH_PARENT ? screenW : params.width;
                            int height = params.height == WindowManager.LayoutParams.MATCH_PARENT ? screenH : params.height;

                            // 偏移限制在屏幕范围内
                            int maxX = Math.max(0, screenW - width);
                            int maxY = Math.max(0, screenH - height);

                            // Offsets arrive in CSS pixels and are scaled by density, then
                            // clamped: x = 100, dx = −50 at density 3 gives −50, clamped to 0.
                            params.x = Math.min(maxX, Math.max(0, params.x + Math.round(dx * density)));
                            params.y = Math.min(maxY, Math.max(0, params.y + Math.round(dy * density)));

                            windowManager.updateViewLayout(floatView, params);
                        } catch (Exception ignored) {}
                    });
                }
            }, "Android");
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        ws.setBuiltInZoomControls(false); ws.setDisplayZoomControls(false); ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                // Tells the page it runs in the assistant app and passes the version name to
                // __setDiag; ver stays empty if the lookup fails.
                String ver = "";
                try { ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
                v.evaluateJavascript("window.__APP_TYPE='assistant';if(window.__setDiag)window.__setDiag('" + ver + "','小助手');if(window.applyAppBranding)window.applyAppBranding();", null);
            }
            // Loads the fallback only when it is not already the current URL, so a failing
            // fallback does not reload itself in a loop. A failed subresource keeps the page.
            @Override public void onReceivedError(WebView v, int code, String desc, String url) { if (!FALLBACK_URL.equals(v.getUrl())) v.loadUrl(FALLBACK_URL); }
            @Override public void onReceivedError(WebView v, android.webkit.WebResourceRequest req, android.webkit.WebResourceError err) { if (req.isForMainFrame() && !FALLBACK_URL.equals(v.getUrl())) v.loadUrl(FALLBACK_URL); }
        });
        // Lets the WebView take focus so its own inputs can get text once setImeTarget allows the
        // input method.
        webView.setFocusable(true); webView.setFocusableInTouchMode(true);
        // Transparent, so only what the page paints covers the app below.
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * With a login, code, expiry and tier become JSON, then Base64 without line breaks,
     * URL-encoded into auth: code ABC, expiry 0, tier basic gives
     * {"code":"ABC","validUntil":0,"tier":"basic"}. If encoding throws, neither auth nor type is
     * added.
     */
    private String buildFloatUrl() {
        String url = POKER_URL;
        if (fCode != null && !fCode.isEmpty()) {
            try {
                String json = "{\"code\":\"" + fCode + "\",\"validUntil\":" + fExpire + ",\"tier\":\"" + fTier + "\"}";
                String b64 = Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP);
                url += "&auth=" + java.net.URLEncoder.encode(b64, "UTF-8") + "&type=assistant";
            } catch (Exception ignored) {}
        } else {
            url += "&type=assistant";
        }
        if (fSyncCode != null) {
            url += "&syncCode=" + fSyncCode;
        }
        return url;
    }

    private void savePosition() {
        try {
            // Returns early whenever gravity shares any bit with Gravity.END.
            if ((params.gravity & Gravity.END) != 0) return;
            SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            sp.edit().putInt("pos_x", params.x).putInt("pos_y", params.y).putBoolean("has_pos", true).apply();
        } catch (Exception ignored) {}
    }

    // ====== 语音识别：麦克风 PCM 直接经 WebSocket 发给 ASR 服务，不经 Web Speech ======

    private void startVoiceRecognition() {
        // Without microphone permission the main activity is opened with requestAudio, the page
        // gets need-permission, and no session starts.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "请允许录音权限后重试", Toast.LENGTH_SHORT).show();
            // 拉起主页去申请录音权限
            Intent mi = new Intent(this, MainActivity.class);
            mi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mi.putExtra("requestAudio", true);
            getApplicationContext().startActivity(mi);
            updateVoiceStatus("need-permission");
            return;
        }
        // A start while a session runs is ignored; voiceActive is set before connecting so
        // repeated taps do not open a second socket.
        if (voiceActive) return;
        voiceActive = true;
        // A new session is not stopping, whatever the last one did.
        asrStopping = false;
        updateVoiceStatus("listening");
        // 网络连接放后台线程，避免阻塞主线程
        new Thread(this::connectAsrWs, "asr-connect").start();
    }

    private void connectAsrWs() {
        try {
            // The endpoint can be overridden by the asr.ws.url system property; connect returns at
            // once and the client's own thread later calls onOpen or onError.
            asrWs = new org.java_websocket.client.WebSocketClient(new java.net.URI(System.getProperty("asr.ws.url", ASR_WS_URL))) {
                @Override public void onOpen(org.java_websocket.handshake.ServerHandshake hs) {
                    // Recording starts only once the socket is open. This callback runs on the
                    // WebSocket client's thread, not the main thread. A socket whose session was
                    // stopped, or replaced, before it opened records nothing.
                    if (!voiceActive || asrWs != this) return;
                    asrWsOpen = true;
                    startAsrRecording();
                }
                // Runs on the WebSocket thread; handleAsrMessage posts all UI work to the main
                // thread.
                @Override public void onMessage(String msg) { handleAsrMessage(msg); }
                @Override public void onMessage(java.nio.ByteBuffer bytes) { /* 文本协议，忽略 */ }
                @Override public void onClose(int code, String reason, boolean remote) { /* 忽略 */ }
                @Override public void onError(Exception e) {
                    if (voiceActive) mainHandler.post(() -> Toast.makeText(FloatingService.this,
                            "语音连接失败: " + (e != null ? e.getMessage() : "未知"), Toast.LENGTH_SHORT).show());
                    // A socket that never opened is cleared, so the next start request can retry.
                    if (asrWs == this && !asrWsOpen) voiceActive = false;
                }
            };
            asrWs.connect();
        } catch (Exception e) {
            mainHandler.post(() -> Toast.makeText(FloatingService.this,
                    "语音启动失败: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            // A failure constructing or connecting the client clears the session flag so a later
            // start can retry.
            voiceActive = false;
        }
    }

    private void startAsrRecording() {
        try {
            // The record buffer is the larger of the platform minimum and four frames, 5120 bytes.
            int minBuf = android.media.AudioRecord.getMinBufferSize(ASR_SAMPLE_RATE,
                    android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);
            asrAudio = new android.media.AudioRecord(android.media.MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    ASR_SAMPLE_RATE, android.media.AudioFormat.CHANNEL_IN_MONO,
                    android.media.AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, ASR_FRAME_BYTES * 4));
            asrAudio.startRecording();
            // One 1280-byte buffer serves every read; each read returns up to one 40 ms frame, and
            // only the r bytes read are sent as a binary message.
            final byte[] buf = new byte[ASR_FRAME_BYTES];
            asrRecordThread = new Thread(() -> {
                // Ends when voiceActive turns false or recording stops; stopVoiceRecognition waits
                // up to 400 ms for this loop before releasing the recorder.
                while (voiceActive && asrAudio != null
                        && asrAudio.getRecordingState() == android.media.AudioRecord.RECORDSTATE_RECORDING) {
                    int r = asrAudio.read(buf, 0, buf.length);
                    // Frames read while the socket is not marked open are dropped, and send
                    // failures are ignored.
                    if (r > 0 && asrWs != null && asrWsOpen) {
                        try { asrWs.send(java.nio.ByteBuffer.wrap(buf, 0, r)); } catch (Exception ignored) {}
                    }
                }
            }, "asr-record");
            asrRecordThread.start();
        } catch (Exception e) {
            mainHandler.post(() -> Toast.makeText(FloatingService.this,
                    "录音启动失败: " + e.getMessage(), Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Server text is JSON with a type: final carries recognized text, status a status word for the
     * page, error a msg for a toast; other types and unparsable text are ignored.
     */
    private void handleAsrMessage(String msg) {
        try {
            org.json.JSONObject j = new org.json.JSONObject(msg);
            String type = j.optString("type", "");
            if ("final".equals(type)) {
                String text = j.optString("text", "");
                if (!text.isEmpty()) {
                    updateVoiceResult(text);
                    // After a graceful stop the first non-empty final result closes the socket at
                    // once, ahead of the 1200 ms timed close.
                    if (asrStopping && asrWs != null) {
                        try { asrWs.close(); } catch (Exception ignored) {}
                        asrWs = null;
                    }
                }
            } else if ("status".equals(type)) {
                String st = j.optString("text", "");
                if (!st.isEmpty()) updateVoiceStatus(st);
            } else if ("error".equals(type)) {
                final String errorMsg = j.optString("msg", "识别错误");
                mainHandler.post(() -> Toast.makeText(FloatingService.this, "语音: " + errorMsg, Toast.LENGTH_SHORT).show());
            }
        } catch (Exception ignored) {}
    }

    private void updateVoiceResult(String text) {
        if (webView == null) return;
        // Backslashes are escaped first so later escapes are not doubled, then quotes and
        // newlines; carriage returns are dropped. a"b becomes a\"b inside the double-quoted
        // literal.
        String safe = text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
        mainHandler.post(() -> {
            // The target is picked on the main thread at delivery, so a voiceTarget detached
            // meanwhile falls back to the overlay.
            WebView t = (voiceTarget != null && voiceTarget.isAttachedToWindow()) ? voiceTarget : webView;
            if (t != null && t.isAttachedToWindow()) {
                t.evaluateJavascript("if(window.onVoiceResult)window.onVoiceResult(\"" + safe + "\")", null);
            }
        });
    }

    /**
     * The bridge and action commands stop gracefully; onDestroy stops immediately.
     */
    private void stopVoiceRecognition() { stopVoiceRecognition(true); }

    private void stopVoiceRecognition(boolean graceful) {
        // Clearing this first ends the recording loop and makes an onOpen still pending record
        // nothing.
        voiceActive = false;
        updateVoiceStatus("idle");
        asrStopping = graceful;
        if (asrRecordThread != null) {
            // Waits at most 400 ms so the recorder is released after the loop's last read in the
            // usual case.
            try { asrRecordThread.join(400); } catch (Exception ignored) {}
            asrRecordThread = null;
        }
        if (asrAudio != null) {
            try { asrAudio.stop(); asrAudio.release(); } catch (Exception ignored) {}
            asrAudio = null;
        }
        if (asrWs != null) {
            // A graceful stop sends stop and keeps the socket up to 1200 ms for the final text;
            // handleAsrMessage may close it sooner, and asrWs stays set until then.
            if (graceful) {
                try { asrWs.send("{\"type\":\"stop\"}"); } catch (Exception ignored) {}
                final org.java_websocket.client.WebSocketClient w = asrWs;
                mainHandler.postDelayed(() -> { try { w.close(); } catch (Exception ignored) {} }, 1200);
            } else {
                try { asrWs.close(); } catch (Exception ignored) {}
                asrWs = null;
            }
        }
        // Cleared on both paths, so the recording thread sends no more frames to a socket being
        // wound down.
        asrWsOpen = false;
    }

    private void updateVoiceStatus(String status) {
        if (webView == null) return;
        // 状态文本可能来自服务端，转义后再放进单引号字符串
        String safe = status == null ? null
                : status.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "");
        mainHandler.post(() -> {
            WebView t = (voiceTarget != null && voiceTarget.isAttachedToWindow()) ? voiceTarget : webView;
            if (t != null && t.isAttachedToWindow()) {
                t.evaluateJavascript("if(window.onVoiceStatus)window.onVoiceStatus('" + safe + "')", null);
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A command that only carries a voice action keeps the login and sync code already held.
        if (intent != null && intent.getStringExtra("action") == null) {
            // fTier falls back to "basic" when the extra is missing; syncCode is read whatever the tier.
            fCode = intent.getStringExtra("code"); fExpire = intent.getLongExtra("expireAt", 0); fTier = intent.getStringExtra("tier");
            if (fTier == null) { fTier = "basic"; }
            fSyncCode = intent.getStringExtra("syncCode");
        }
        // Every command reloads the page, voice-only ones and null intents included, with the
        // current time as _v so each load has a distinct URL.
        if (webView != null) webView.loadUrl(buildFloatUrl() + "&_v=" + System.currentTimeMillis());
        // 支持通过 action 外部触发语音
        if (intent != null) {
            String action = intent.getStringExtra("action");
            if (action != null) {
                if ("startVoice".equals(action)) startVoiceRecognition();
                else if ("stopVoice".equals(action)) stopVoiceRecognition();
            }
        }
        // START_STICKY lets the system recreate the service with a null intent, so a recreated
        // service loads the page without login data.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops voice without the grace period, closing the socket and releasing the recorder,
        // then removes the overlay.
        stopVoiceRecognition(false);
        if (floatView != null && windowManager != null) try { windowManager.removeView(floatView); } catch (Exception ignored) {}
        // With webView null, late voice results and status updates return before posting anything.
        webView = null;
    }
}
