/*
 * Builds one device identifier per process and keeps it in a static cache. get resolves it on the
 * first call under a class lock. resolve tries the system ANDROID_ID and otherwise calls
 * fallbackUuid, which keeps its UUID in private shared preferences so that it survives restarts.
 */
package cn.taldelia.pokerhelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 统一设备标识：基于 Secure.ANDROID_ID。
 *
 * 格式：ANDROID_ID 可用且非坏值则 "a_"+id；否则 "u_"+持久化UUID（首次生成后保存，之后保持不变）。
 */
final class DeviceId {
    private static final String PREFS = "poker_device_id";
    private static final String KEY_FALLBACK = "fallback_uuid";
    // 视为不可用的已知 ANDROID_ID 坏值
    private static final String BAD_ANDROID_ID = "9774d56d682e549c";

    /**
     * Read without the lock on the fast path; volatile makes the value written inside the
     * synchronized block visible to other threads.
     */
    private static volatile String cached;

    private DeviceId() {}

    static String get(Context ctx) {
        String c = cached;
        if (c != null) return c;
        synchronized (DeviceId.class) {
            // A second check inside the lock stops two threads that both saw null from resolving
            // twice.
            if (cached != null) return cached;
            cached = resolve(ctx);
            return cached;
        }
    }

    private static String resolve(Context ctx) {
        String aid = null;
        try {
            aid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ignored) {}
        if (isUsable(aid)) return "a_" + aid;
        return "u_" + fallbackUuid(ctx);
    }

    private static boolean isUsable(String aid) {
        if (TextUtils.isEmpty(aid)) return false;
        if ("null".equalsIgnoreCase(aid)) return false;
        if (BAD_ANDROID_ID.equalsIgnoreCase(aid)) return false;
        // 全零视为坏值
        String stripped = aid.replace("0", "");
        return !stripped.isEmpty();
    }

    private static String fallbackUuid(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String u = sp.getString(KEY_FALLBACK, null);
        if (!TextUtils.isEmpty(u)) return u;
        u = UUID.randomUUID().toString();
        sp.edit().putString(KEY_FALLBACK, u).apply();
        return u;
    }
}
