/*
 * Hands out SharedPreferences by name: on API levels below 23 the platform's own preferences,
 * otherwise a FileSharedPreferences stored under the app's no-backup directory. File-backed
 * instances are cached per name for the life of the process, and all cache access is serialized on
 * the cache map. When a name's file-backed store is first created and holds no entries, the
 * entries of the platform preferences with the same name are copied in, and the platform copy is
 * then cleared.
 */
package com.draratro.snei.np.android.sso.share.prefs;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NpSharedPreferencesManager {
    
    private static final String logTag = NpSharedPreferencesManager.class.getSimpleName();
    
    /**
     * Keyed by name only, so the mode and context passed on later calls do not affect an instance
     * that is already cached.
     */
    private static final HashMap<String, FileSharedPreferences> cache =
            new HashMap<String, FileSharedPreferences>();

    public static SharedPreferences getNoBackupSharedPreferences(
            Context context, String name, int mode) {
        // Below API 23 the platform preferences are returned directly, with no cache and no
        // migration.
        if (Build.VERSION.SDK_INT < 23) {
            return context.getSharedPreferences(name, mode);
        }
        
        FileSharedPreferences prefs;
        synchronized (cache) {
            prefs = cache.get(name);
            if (prefs == null) {
                File prefsFile = getPrefsFile(context, name);
                prefs = new FileSharedPreferences(prefsFile);
                cache.put(name, prefs);
                // Migration runs at most once per name per process, right after creation, and only
                // when the loaded file held nothing.
                if (prefs.isEmpty()) {
                    migrate(context, name, mode, prefs);
                }
            }
        }
        return prefs;
    }

    @TargetApi(21)
    private static File getPrefsFile(Context context, String name) {
        // For name a this resolves to the no-backup directory's prefs/a.dat.
        File prefsDir = new File(context.getNoBackupFilesDir(), "prefs");
        return resolveFile(prefsDir, name + ".dat");
    }

    private static File resolveFile(File parent, String name) {
        // Rejects names containing a separator, so the file always sits directly inside the prefs
        // directory.
        if (name.indexOf(File.separatorChar) >= 0) {
            throw new IllegalArgumentException("File " + name + " contains a path separator.");
        }
        return new File(parent, name);
    }

    private static boolean migrate(
            Context context, String name, int mode, FileSharedPreferences prefs) {
        boolean succeeded = true;
        NpLog.trace(logTag, "Migration started. name=%s", name);
        SharedPreferences orgPrefs = context.getSharedPreferences(name, mode);
        Map<String, ?> map = orgPrefs.getAll();
        // Since migrate is only called with an empty store, this branch runs exactly when the
        // platform preferences have entries.
        if (!map.isEmpty() || !prefs.isEmpty()) {
            succeeded = copyEntries(prefs, map);
            if (!succeeded) {
                NpLog.debug(logTag, "Failed to migrate to no-backup preferences. name=%s", name);
            }
            // The platform preferences are cleared even when the copy reported failure.
            if (!clearPreferences(orgPrefs)) {
                NpLog.debug(logTag, "Failed to cleanup of pre-migration preferences. name=%s", name);
            }
            NpLog.trace(logTag, "Migration terminated. name=%s, succeeded=%b", name, succeeded);
        } else {
            NpLog.trace(logTag, "Migration unnecessary. name=%s", name);
        }
        return succeeded;
    }

    private static boolean copyEntries(SharedPreferences preferences, Map<String, ?> entries) {
        boolean succeeded = false;
        try {
            SharedPreferences.Editor editor = preferences.edit();
            // Clearing first makes the target hold exactly the copied entries, dropping anything
            // it already had.
            editor.clear();
            for (Map.Entry<String, ?> entry :entries.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof String) {
                    editor.putString(key, (String)value);
                } else if (value instanceof Set<?>) {
                    @SuppressWarnings("unchecked")
                    Set<String> stringSet = (Set<String>)value;
                    editor.putStringSet(key, stringSet);
                } else if (value instanceof Integer) {
                    editor.putInt(key, ((Integer)value).intValue());
                } else if (value instanceof Long) {
                    editor.putLong(key, ((Long)value).longValue());
                } else if (value instanceof Float) {
                    editor.putFloat(key, ((Float)value).floatValue());
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, ((Boolean)value).booleanValue());
                } else if (value == null) {
                    NpLog.debug(logTag, "Ignore null value. key=%s", key);
                } else {
                    NpLog.debug(logTag, "Ignore unsupported type value. key=%s, type=%s", key,
                            value.getClass().getSimpleName());
                }
            }
            // Success rests on the commit alone; with FileSharedPreferences it reports whether the
            // file was written.
            succeeded = editor.commit();
        } catch (Throwable t) {
            NpLog.debug(logTag, "Catch a throwable. t=%s, msg=%s",
                    t.getClass().getSimpleName(), t.getMessage());
        }
        return succeeded;
    }

    private static boolean clearPreferences(SharedPreferences preferences) {
        // Stays false unless the commit succeeds, including when editing throws.
        boolean ret = false;
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            ret = editor.commit();
        } catch (Throwable t) {
            NpLog.debug(logTag, "Catch a throwable. t=%s, msg=%s",
                    t.getClass().getSimpleName(), t.getMessage());
        }
        return ret;
    }
}
