/*
 * Checks the no-backup preferences. FileSharedPreferences saves values to a file and reloads them
 * in a new instance, recovering from the .bak copy when the main file is damaged.
 * NpSharedPreferencesManager copies entries out of same-named platform preferences on access and
 * then empties the platform copy.
 */
package com.draratro.snei.np.android.sso.share.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** No-backup preferences. */
@RunWith(RobolectricTestRunner.class)
public class NpSharedPreferencesManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valuesSurviveANewInstanceAndACrashDuringSave() throws Exception {
        File file = new File(context.getNoBackupFilesDir(), "prefs/crash.dat");
        // commit saves before returning, so the second instance reading 997 proves the file round
        // trip.
        new FileSharedPreferences(file).edit().putString("name", "Living Room").putInt("port", 997).commit();
        assertEquals(997, new FileSharedPreferences(file).getInt("port", 0));

        // A save interrupted after it moved the file aside leaves only the backup complete.
        assertTrue(file.renameTo(new File(file.getPath() + ".bak")));
        // The recreated main file holds only three bytes and cannot contain the saved entries, so
        // the values asserted below must come from the .bak file.
        try (FileOutputStream partial = new FileOutputStream(file)) {
            partial.write(new byte[] { (byte) 0xac, (byte) 0xed, 0 });
        }
        FileSharedPreferences reopened = new FileSharedPreferences(file);
        assertEquals("Living Room", reopened.getString("name", null));
        assertEquals(997, reopened.getInt("port", 0));
    }

    @Test
    public void platformPreferencesMigrateOnceAndAreCleared() {
        SharedPreferences platform = context.getSharedPreferences("migrated", Context.MODE_PRIVATE);
        platform.edit().putString("digest", "abc").putBoolean("flag", true).commit();
        // The same name as the platform file above; both the string and the boolean must be
        // carried over, and the platform file must then be empty.
        SharedPreferences prefs = NpSharedPreferencesManager.getNoBackupSharedPreferences(context, "migrated", Context.MODE_PRIVATE);
        assertEquals("abc", prefs.getString("digest", null));
        assertTrue(prefs.getBoolean("flag", false));
        assertTrue(platform.getAll().isEmpty());
    }
}
