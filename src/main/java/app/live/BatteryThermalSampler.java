/*
 * Reads battery level, charging state and thermal status from Android system services and turns
 * them into a small JSON snapshot that is re-sampled at most once per minute. snapshot() is the
 * entry point. When no sample exists or the last one is a minute old, it runs the three static
 * readers through private wrappers on the ContextHolder kept in listeners and caches the results
 * in the public fields. It then emits only the keys whose values are non-null. Every reader and
 * wrapper catches any Throwable and yields null, so an unavailable service or an older API level
 * drops that key instead of failing the call.
 */
package app.live;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.ItemFactory;

/**
 * 以下字段存放上下文持有者与电量 / 充电 / 热状态结果。
 */
public final class BatteryThermalSampler {

    /**
     * Holds the ContextHolder that snapshot() casts back.
     */
    public final Object listeners;

    /**
     * 采样间隔（毫秒）。1 分钟；缓存命中时直接返回上次结果。
     */
    private static final long SAMPLE_TTL_MS = 60_000L;
    /**
     * Elapsed-realtime timestamp of the last refresh; together with sampled it decides whether
     * snapshot() reuses the cached values.
     */
    public long lastSampleMs;
    /**
     * Integer percent or null; typed as Object, so snapshot() casts it back and any other type
     * stored here would throw ClassCastException there.
     */
    public Object batteryPct;
    /**
     * Boolean plugged-in state or null, cast back by snapshot().
     */
    public Object charging;
    /**
     * Lowercase thermal name from thermalStatusName, or null.
     */
    public Object thermal;
    /**
     * Stays false until the first refresh, so the first snapshot() always samples even if elapsed
     * realtime is still below the TTL.
     */
    public boolean sampled;

    /**
     * Only the holder is kept; snapshot() casts listeners back to ContextHolder on every refresh.
     */
    public BatteryThermalSampler(ContextHolder holder, ItemFactory factory) {
        listeners = holder;
    }

    /**
     * 当前电量，0..100；无法读取时返回 null。
     */
    public static Integer readBatteryPercent(Context context) {
        try {
            // A null BatteryManager throws NullPointerException here, which the catch turns into
            // null.
            int percent = context.getSystemService(BatteryManager.class)
                    .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            // Negative or above-100 readings are reported as null rather than clamped.
            return (percent >= 0 && percent <= 100) ? percent : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 是否在充电/已连接电源。无法判定返回 null。
     */
    public static Boolean readCharging(Context context) {
        try {
            // A null receiver makes registerReceiver return the current sticky battery intent
            // without registering anything, so nothing needs unregistering.
            Intent battery = context.registerReceiver(
                    null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null) {
                return null;
            }
            // Any non-zero plug type counts as charging; a missing extra defaults to 0 and reads
            // as not charging.
            int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            return plugged != 0;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 热状态码。仅 API 29+ 上报；低于此版本返回 null。
     */
    public static Integer readThermalStatus(Context context) {
        // getCurrentThermalStatus exists only from API 29, so older devices return null before
        // PowerManager is touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        }
        try {
            return context.getSystemService(PowerManager.class).getCurrentThermalStatus();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String thermalStatusName(Integer thermalStatus) {
        // Null, or any code not listed below, maps to null, which keeps the thermal key out of the
        // snapshot.
        if (thermalStatus == null) {
            return null;
        }
        switch (thermalStatus) {
            case PowerManager.THERMAL_STATUS_NONE:
                return "none";
            case PowerManager.THERMAL_STATUS_LIGHT:
                return "light";
            case PowerManager.THERMAL_STATUS_MODERATE:
                return "moderate";
            case PowerManager.THERMAL_STATUS_SEVERE:
                return "severe";
            case PowerManager.THERMAL_STATUS_CRITICAL:
                return "critical";
            case PowerManager.THERMAL_STATUS_EMERGENCY:
                return "emergency";
            case PowerManager.THERMAL_STATUS_SHUTDOWN:
                return "shutdown";
            default:
                return null;
        }
    }

    /**
     * 返回当前电量 / 充电 / 热状态快照，缓存 60 秒；没有任何字段时返回 null。
     */
    public synchronized JSONObject snapshot() {
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the cache; e.g.
        // sampled at 10_000 ms, a call at 69_999 reuses the values and one at 70_000 re-reads all
        // three.
        long now = SystemClock.elapsedRealtime();
        if (!sampled || now - lastSampleMs >= SAMPLE_TTL_MS) {
            batteryPct = readSafely((ContextHolder) listeners);
            charging = readChargingSafely((ContextHolder) listeners);
            thermal = thermalStatusName(readThermalNumberSafely((ContextHolder) listeners));
            lastSampleMs = now;
            sampled = true;
        }

        // Each key is added only when its cached value is non-null, so a partial snapshot can omit
        // any of the three.
        JSONObject resp = new JSONObject();
        try {
            Integer percent = (Integer) batteryPct;
            if (percent != null) {
                resp.put("batteryPct", percent.intValue());
            }
            Boolean isCharging = (Boolean) charging;
            if (isCharging != null) {
                resp.put("charging", isCharging.booleanValue());
            }
            String thermalName = (String) thermal;
            if (thermalName != null) {
                resp.put("thermal", thermalName);
            }
        } catch (JSONException ignored) {
            return null;
        }
        // When all three readings failed the result is null, not an empty object.
        return resp.length() == 0 ? null : resp;
    }

    /**
     * A null holder throws on the mContext access; this catch turns that into null, as do the two
     * wrappers below.
     */
    private Integer readSafely(ContextHolder holder) {
        try {
            return readBatteryPercent(holder.mContext);
        } catch (Throwable t) {
            return null;
        }
    }

    private Boolean readChargingSafely(ContextHolder holder) {
        try {
            return readCharging(holder.mContext);
        } catch (Throwable t) {
            return null;
        }
    }

    private Integer readThermalNumberSafely(ContextHolder holder) {
        try {
            return readThermalStatus(holder.mContext);
        } catch (Throwable t) {
            return null;
        }
    }
}
