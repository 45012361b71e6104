/*
 * Keeps a string-keyed map of preference values in memory and persists it as one serialized
 * HashMap in a single file, behind the platform SharedPreferences interface. The constructor loads
 * the file once, getters read the map, and an editor buffers changes until commit or apply merges
 * them into the map and rewrites the whole file. All access to the map synchronizes on the store
 * holder. Each write keeps a .bak copy of the previous file so that a write that did not finish
 * can be recovered on the next load. Change listeners are not supported.
 */
package com.draratro.snei.np.android.sso.share.prefs;

import android.content.SharedPreferences;

import com.draratro.snei.np.android.sso.share.util.IOUtils;
import com.draratro.snei.np.android.sso.share.util.NpLog;
import com.draratro.snei.np.android.sso.share.util.SerializationUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

final class FileSharedPreferences implements SharedPreferences {
    
    private static final String logTag = FileSharedPreferences.class.getSimpleName();
    
    /**
     * Its monitor is the single lock for the map: the constructor's load, every getter, and the
     * editor's merge-and-save all hold it.
     */
    private static class DataHolder {
        public HashMap<String, Object> values = new HashMap<String, Object>();
    }
    private final DataHolder store = new DataHolder();
    private final File file;
    /**
     * Sibling path with .bak appended; whenever it exists at load time it is taken as the copy to
     * keep and replaces the main file.
     */
    private final File backupFile;
    
    FileSharedPreferences(File file) {
        this.file = file;
        this.backupFile = getBackupFile(file);
        // Loading under the lock makes the loaded entries visible to any thread that later locks
        // the same store; a failed load is only logged and leaves the map empty.
        synchronized (store) {
            load();
            syncState();    
        }
    }

    public boolean isEmpty() {
        synchronized (store) {
            return store.values.isEmpty();
        }
    }

    @Override
    public Map<String, ?> getAll() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        synchronized (store) {
            map.putAll(store.values);
        }
        return map;
    }

    @Override
    public String getString(String key, String defaultValue) {
        synchronized (store) {
            // A missing key and a key mapped to null both yield the default, but a value of
            // another type, such as an Integer under this key, throws ClassCastException at this
            // assignment instead of returning the default.
            String ret = castValue(store.values.get(key));
            if (ret == null) {
                ret = defaultValue;
            }
            return ret;
        }
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defaultValues) {
        synchronized (store) {
            // Returns the set instance held in the map, not a copy.
            Set<String> ret = castValue(store.values.get(key));
            if (ret == null) {
                ret = defaultValues;
            }
            return ret;
        }
    }

    @Override
    public int getInt(String key, int defaultValue) {
        synchronized (store) {
            // The boxed lookup tells a missing entry apart from zero: no entry returns
            // defaultValue, while a stored 0 returns 0.
            Integer ret = castValue(store.values.get(key));
            if (ret == null) {
                return defaultValue;
            }
            return ret.intValue();
        }
    }

    @Override
    public long getLong(String key, long defaultValue) {
        synchronized (store) {
            Long ret = castValue(store.values.get(key));
            if (ret == null) {
                return defaultValue;
            }
            return ret.longValue();
        }
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        synchronized (store) {
            Float ret = castValue(store.values.get(key));
            if (ret == null) {
                return defaultValue;
            }
            return ret.floatValue();
        }
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        synchronized (store) {
            Boolean ret = castValue(store.values.get(key));
            if (ret == null) {
                return defaultValue;
            }
            return ret.booleanValue();
        }
    }

    @Override
    public boolean contains(String key) {
        synchronized (store) {
            return store.values.containsKey(key);
        }
    }

    @Override
    public Editor edit() {
        // Each call gets a fresh editor with its own pending changes, which readers see only after
        // commit or apply.
        return new FileEditor();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException();
    }
    
    private static File getBackupFile(File file) {
        // For /x/prefs/a.dat this gives /x/prefs/a.dat.bak.
        String backupFileName = file.getPath() + ".bak";
        return new File(backupFileName);
    }
    
    private boolean load() {
        boolean ret = true;
        // A leftover backup is treated as the good copy: the main file, which may be partly
        // written, is deleted and the backup is renamed into its place before reading.
        if (backupFile.exists()) {
            if (file.exists() && !file.delete()) {
                NpLog.error(logTag, "Failed to delete. file=%s", file);
            }
            if (!backupFile.renameTo(file)) {
                NpLog.error(logTag, "Failed to rename. from=%s, to=%s", backupFile, file);
            }
            NpLog.debug(logTag, "Recover backup file. file=%s", file);
        }
        if (file.exists()) {
            if (!file.canRead()) {
                NpLog.error(logTag, "Permission denied. file=%s", file);
                ret = false;
            } else {
                BufferedInputStream input = null;
                try {
                    input = new BufferedInputStream(new FileInputStream(file));
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    // The whole file is read into memory, deserialized, and then merged into the
                    // map with putAll.
                    IOUtils.copyLarge(input, output);
                    // A file whose top-level object is not a HashMap ends in the
                    // ClassCastException branch below.
                    HashMap<String, Object> map = deserializeMap(output.toByteArray());
                    store.values.putAll(map);
                    NpLog.trace(logTag, "Succeeded to load. file=%s", file);
                } catch (IOException e) {
                    NpLog.error(logTag, "Failed to load. file=%s, e=%s, msg=%s",
                            file, e.getClass().getSimpleName(), e.getMessage());
                    ret = false;
                } catch (ClassNotFoundException e) {
                    NpLog.error(logTag, "Failed to load. file=%s, e=%s, msg=%s",
                            file, e.getClass().getSimpleName(), e.getMessage());
                    ret = false;
                } catch (ClassCastException e) {
                    NpLog.error(logTag, "Failed to load. file=%s, e=%s, msg=%s",
                            file, e.getClass().getSimpleName(), e.getMessage());
                    ret = false;
                } finally {
                    IOUtils.closeQuietly(input);
                }
            }
        }
        return ret;
    }

    private boolean save() {
        boolean ret = false;
        
        // Create backup
        if (file.exists()) {
            // The backup is made by renaming, so the old contents stay intact until the new file
            // is written; if the rename fails, nothing is written and false is returned.
            if (!backupFile.exists()) {
                if (!file.renameTo(backupFile)) {
                    NpLog.error(logTag, "Failed to create backup file. file=%s", backupFile);
                    return ret;
                } else {
                    NpLog.trace(logTag, "Succeeded to create backup file. file=%s", backupFile);
                }
            } else {
                // A backup left by an earlier save that did not finish is kept as the older copy,
                // and the current main file is discarded instead.
                NpLog.trace(logTag, "Deleted to file. file=%s", file);
                if (!file.delete()) {
                    NpLog.error(logTag, "Failed to delete. file=%s", file);
                }
            }
        }
        
        // A null stream means the file could not be opened, so writing is skipped, false is
        // returned, and any backup is left for load to restore.
        FileOutputStream fos = openOutputStream(file);
        if (fos != null) {
            BufferedOutputStream output = new BufferedOutputStream(fos);
            try {
                byte[] dstData = serializeMap(store.values);
                output.write(dstData);
                output.flush();
                NpLog.trace(logTag, "Succeeded to save. file=%s", file);
                // The backup is removed only after the bytes are written and flushed; the stream
                // is still open at this point.
                if (backupFile.exists() && !backupFile.delete()) {
                    NpLog.error(logTag, "Failed to delete. file=%s", backupFile);
                }
                ret = true;
            } catch (IOException e) {
                NpLog.error(logTag, "Failed to save. file=%s, e=%s, msg=%s",
                        file, e.getClass().getSimpleName(), e.getMessage());
            } finally {
                IOUtils.closeQuietly(output);
            }
            // After a failed write the partial file is deleted, so only the backup remains for the
            // next load to recover.
            if (!ret && file.exists()) {
                if (!file.delete()) {
                    NpLog.error(logTag, "Failed to clean up partially-written file. file=%s", file);
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Buffers puts, removals and a clear flag, locking only itself while buffering; commit and
     * apply take the store lock first and then this editor's lock, so readers never see part of a
     * batch.
     */
    private final class FileEditor implements Editor {

        private final Map<String, Object> pending = new HashMap<String, Object>();
        private boolean cleared = false;

        @Override
        public Editor putString(String key, String value) {
            synchronized (this) {
                pending.put(key, value);
                return this;
            }
        }

        @Override
        public Editor putStringSet(String key, Set<String> values) {
            synchronized (this) {
                // Copies the set, so later changes by the caller do not reach the buffered value;
                // a null set is buffered as null and stored as a key mapped to null, so contains
                // returns true while getters return the default.
                pending.put(key, (values == null) ? null : new HashSet<String>(values));
                return this;
            }
        }

        @Override
        public Editor putInt(String key, int value) {
            synchronized (this) {
                pending.put(key, value);
                return this;
            }
        }

        @Override
        public Editor putLong(String key, long value) {
            synchronized (this) {
                pending.put(key, value);
                return this;
            }
        }

        @Override
        public Editor putFloat(String key, float value) {
            synchronized (this) {
                pending.put(key, value);
                return this;
            }
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            synchronized (this) {
                pending.put(key, value);
                return this;
            }
        }

        @Override
        public Editor remove(String key) {
            synchronized (this) {
                // The editor itself serves as the removal marker, which applyPending checks by
                // identity; no put method accepts a value that could be this instance.
                pending.put(key, this);
                return this;
            }
        }

        @Override
        public Editor clear() {
            synchronized (this) {
                // Only sets a flag: the clear runs before the buffered entries at merge time, so
                // puts on the same editor survive whether they were called before or after clear.
                cleared = true;
                return this;
            }
        }

        @Override
        public boolean commit() {
            // Returns false when the file could not be written, even though the in-memory map
            // already holds the changes by then.
            synchronized (store) {
                applyPending();
                syncState();
                return save();
            }
        }

        @Override
        public void apply() {
            // Runs the same synchronous merge and write as commit and discards the save result.
            synchronized (store) {
                applyPending();
                syncState();
                save();
            }
        }
        
        private void applyPending() {
            synchronized (this) {
                
                // Clear
                if (cleared) {
                    store.values.clear();
                    // Resetting the flag keeps a later commit on the same editor from clearing the
                    // map again.
                    cleared = false;
                }
                
                for (Iterator<Entry<String, Object>> it = pending.entrySet().iterator(); it.hasNext();) {
                    
                    Entry<String, Object> entry = it.next();
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    
                    // Remove
                    if (value == this) {
                        if (store.values.containsKey(key)) {
                            store.values.remove(key);
                        }
                        continue;
                    }
                    
                    // Put: Prevent overwriting from having the same value
                    if (store.values.containsKey(key)) {
                        Object org = store.values.get(key);
                        if (org != null) {
                            // Equal non-null values are skipped: putting 5 over an existing
                            // Integer 5 leaves that entry as is, while a key mapped to null is
                            // always overwritten; the file is still rewritten either way.
                            if (org.equals(value)) {
                                // Skip this entry
                                continue;
                            }
                        }
                    }
                    store.values.put(key, value);
                }
                
                // Emptied so that a reused editor does not reapply these changes on its next
                // commit.
                pending.clear();
            }
        }
    }
    
    private void syncState() {
        // Currently does nothing.
    }
    
    private static byte[] serializeMap(HashMap<String, Object> map) throws IOException {
        // The bytes written to the file are exactly this result.
        return SerializationUtils.serialize(map);
    }
    
    private static HashMap<String, Object> deserializeMap(byte[] data)
            throws IOException, ClassNotFoundException {
        return (HashMap<String, Object>)SerializationUtils.deserialize(data);
    }
    
    /**
     * Retries once after creating the missing parent directories, and returns null when mkdirs
     * returns false or the second open also fails; save treats null as a failed write.
     */
    private static FileOutputStream openOutputStream(File file) {
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException ex) {
            if (!file.getParentFile().mkdirs()) {
                NpLog.error(logTag, "Failed to create directory for SharedPreferences. file=%s",
                        file);
                fos = null;
            } else {
                try {
                    fos = new FileOutputStream(file);
                } catch (FileNotFoundException ex2) {
                    NpLog.error(logTag, "Failed to create SharedPreferences. file=%s, e=%s, msg=%s",
                            file, ex2.getClass().getSimpleName(), ex2.getMessage());
                    fos = null;
                }
            }
        }
        return fos;
    }
    
    @SuppressWarnings("unchecked")
    private static <T> T castValue(Object src) throws ClassCastException {
        return (T) src;
    }
}
