package app.core;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import java.util.Random;

/**
 * The PIN (stored only as its SHA-512 hex), the lock after inactivity, and the note colours.
 */
public class PinState {

    /**
     * This is the value read when no PIN is stored. A SHA-512 hex has 128 characters, so no PIN
     * hash can equal it.
     */
    private static final String NO_PIN = "1f1f1f";
    /**
     * This is 300000 ms.
     */
    private static final long LOCK_AFTER_MS = 5 * 60 * 1000;
    private static final int[] PALETTE = {
        0xFFFFF9C4, 0xFFFFFFFF, 0xFFFFE0B2,
        0xFFFFCDD2, 0xFFF8BBD0, 0xFFE1BEE7,
        0xFFBBDEFB, 0xFFB2EBF2, 0xFFC8E6C9
    };

    private static PinState instance;

    private final Context context;
    private final PreferenceCache prefs;
    public int userSeed;
    private boolean locked = false;
    // Uptime of the last recorded activity, -1 before any; uptime, unlike the wall clock, only runs on.
    private long lastActivity = -1;

    private PinState(Context context) {
        this.context = context;
        prefs = new PreferenceCache(context);
        // -1 marks no seed yet. nextInt(Integer.MAX_VALUE) gives 0 to MAX_VALUE - 1, so a stored
        // seed is never replaced.
        userSeed = prefs.getInt("userSeed", -1);
        if (userSeed < 0) {
            userSeed = new Random().nextInt(Integer.MAX_VALUE);
            prefs.setInt("userSeed", userSeed);
        }
    }

    /**
     * Created once per application, so the lock state lasts while the app runs.
     */
    public static synchronized PinState getOrCreate(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context gets a new instance, which starts unlocked with no
        // recorded activity.
        if (instance == null || instance.context != appContext) {
            instance = new PinState(appContext);
        }
        return instance;
    }

    public static PinState getInstance() {
        return instance;
    }

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.contains("sdk");
    }

    public boolean isPinSet() {
        return !NO_PIN.equals(prefs.getString("prefHintColor", NO_PIN));
    }

    public boolean isPinModeEnabled() {
        return isPinSet();
    }

    /**
     * A null PIN removes it. With replacesOld the previous hash is kept under prefHintColor2.
     */
    public synchronized void setPin(String pin, boolean replacesOld) {
        if (replacesOld) {
            // The old value is copied before the new one is written. With no PIN set, NO_PIN is
            // copied.
            prefs.setString("prefHintColor2", prefs.getString("prefHintColor", NO_PIN));
        }
        if (pin == null) {
            // Removing the key makes isPinSet read NO_PIN and return false.
            prefs.setString("prefHintColor", null);
            locked = false;
        } else {
            prefs.setString("prefHintColor", Crypto.sha512Hex(pin));
            // AppState.init must have run first, or this throws NullPointerException.
            AppState.getInstance().setTrackingDisabled(true);
        }
    }

    /**
     * A wrong PIN is counted and its time stored for the lock screen's waiting time.
     */
    public synchronized boolean checkPin(String pin) {
        // A null pin makes Crypto throw RuntimeException. With no PIN set, every check fails and
        // is counted.
        if (!Crypto.sha512Hex(pin).equals(prefs.getString("prefHintColor", NO_PIN))) {
            prefs.setInt("prefrandomgenerator2", prefs.getInt("prefrandomgenerator2", 0) + 1);
            prefs.setLong("prefrandomgenerator1", System.currentTimeMillis());
            return false;
        }
        // Success resets the count but keeps the time of the last failure.
        prefs.setInt("prefrandomgenerator2", 0);
        locked = false;
        recordActivity();
        return true;
    }

    public synchronized void recordActivity() {
        lastActivity = SystemClock.elapsedRealtime();
    }

    // Locks when a PIN is set and no activity was recorded for five minutes, or none since start.
    public synchronized void lockIfIdle() {
        // With lastActivity at -1, the first call after start locks unless checkPin or
        // recordActivity ran before it.
        if (isPinSet() && (lastActivity < 0
                || SystemClock.elapsedRealtime() - lastActivity > LOCK_AFTER_MS)) {
            locked = true;
        }
    }

    // True while locked, so the PIN screen must be shown.
    public synchronized boolean isPinRequired() {
        return locked && isPinSet();
    }

    // The note colours; the first is the default.
    public int[] getPalette() {
        // This returns a copy, so callers cannot change the shared colours.
        return PALETTE.clone();
    }
}
