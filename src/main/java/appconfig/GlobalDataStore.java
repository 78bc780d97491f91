/*
 * Process-wide store of values addressed by Key, where each key's Type decides where the value
 * lives: MEMORY and SESSION values only in the in-memory cache, FILE values also in encrypted
 * files under the directory set up by initialize. Reads check the cache first and read a FILE's
 * contents from disk only when the key has no cache entry, then cache what they got. Writes and
 * removals update the cache at once and hand disk work to save and delete tasks. Listeners
 * registered for a key are told about each put or remove of it. initialize must run before other
 * calls, because it sets the file directory and creates the listener map.
 */
package appconfig;

import android.content.Context;
import android.util.Size;

import app.task.AppEventDispatcher;
import app.task.DeleteGlobalDataTask;
import app.task.SaveGlobalDataTask;

import app.util.AppConfig;
import app.util.EncryptedStore;
import app.util.StreamUtils;

import errors.GlobalDataException;

import logging.Logger2;
import logging.LoggerProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.data.classes.Type;

public final class GlobalDataStore {

    private static final Logger2 LOG = LoggerProvider.getLogger(GlobalDataStore.class);

    /**
     * The single instance; its monitor is the lock taken by the synchronized methods below,
     * guarding both cache and listeners.
     */
    private static final GlobalDataStore instance = new GlobalDataStore();

    /**
     * Maps each listener to the keys it watches; null until setupDirectories creates it.
     * removeListener installs a modified copy, so a listener unregistering inside a callback
     * leaves the map notifyDataChanged is iterating untouched.
     */
    private Map<DataChangeListener, List<Key>> listeners;

    /**
     * Holds entries for keys of every type. A cleared CachedValue is a removal marker: reads
     * return the default and hasData reports false without the file being checked.
     */
    private final Map<Key, CachedValue> cache = new HashMap<>();


    private GlobalDataStore(){
    }

    public static void clearMemory() {
        instance.doClearMemory();
    }

    /**
     * Empties the whole cache, FILE entries and removal markers included; FILE keys are read from
     * disk again on next access, while MEMORY and SESSION values are lost.
     */
    private synchronized void doClearMemory() {
        cache.clear();
    }

    public static void clearSession() {
        instance.doClearSession();
    }

    /**
     * Drops SESSION entries outright rather than marking them cleared; a failure on one key is
     * logged and the loop goes on with the next.
     */
    private synchronized void doClearSession() {
        for (Key key : Key.values()) {
            try {
                if (cache.containsKey(key)) {
                    if (Type.SESSION.equals(key.getType())) {
                        cache.remove(key);
                    }
                }
            } catch (Exception ex) {
                LOG.warn("error delete session memory data key=" + key.name());
            }
        }
    }

    public static void unregisterListener(DataChangeListener listener) {
        instance.removeListener(listener);
    }

    private synchronized void removeListener(DataChangeListener listener) {
        if (listeners.containsKey(listener)) {
            Map<DataChangeListener, List<Key>> copy = new HashMap<>(listeners);
            copy.remove(listener);
            listeners = copy;
        }
    }

    public static boolean hasData(Key key) {
        return instance.hasDataLocked(key);
    }

    /**
     * A cached entry decides on its own, even when it holds null; only uncached FILE keys fall
     * back to whether their file exists, and uncached MEMORY or SESSION keys report false.
     */
    private synchronized boolean hasDataLocked(Key key) {
        if (cache.containsKey(key)) {
            return !cache.get(key).isCleared();
        }
        if (Type.FILE.equals(key.getType())) {
            return new File(filePath(key)).exists();
        }
        return false;
    }

    /**
     * The cast is unchecked: a stored value of another type surfaces as a ClassCastException where
     * the caller uses the result as its concrete type.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T getGlobalData(Key key, T defaultValue) {
        return (T) instance.loadGlobalData(key, defaultValue);
    }

    /**
     * Returns defaultValue for a null key, an absent or cleared entry, or an unreadable FILE; a
     * cache hit returns the stored value, which may be null.
     */
    private synchronized Serializable loadGlobalData(Key key, Serializable defaultValue) {
        Serializable result = defaultValue;
        if (key != null) {
            switch(key.getType()) {
                case MEMORY:
                case SESSION:
                    if (cache.containsKey(key)) {
                        CachedValue cachedValue = cache.get(key);
                        if (!cachedValue.isCleared())
                            result = cachedValue.getValue();
                    }
                    break;
                case FILE:
                    FileInputStream is = null;
                    try {
                        if (cache.containsKey(key)) {
                            CachedValue cachedValue = cache.get(key);
                            if (!cachedValue.isCleared())
                                result = cachedValue.getValue();
                        }
                        else {
                            File file = new File(filePath(key));
                            if (file.exists()) {
                                // 読み込みに失敗した場合も結果をキャッシュする
                                try {
                                    // Reads the whole file in 1024-byte chunks; the bytes are then
                                    // decoded as UTF-8 text and passed to EncryptedStore.decrypt.
                                    byte[] buf = new byte[1024];
                                    int len = 0;
                                    is = new FileInputStream(file);
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    while ((len = is.read(buf)) > 0) {
                                        baos.write(buf, 0, len);
                                    }
                                    StreamUtils.closeOutput(baos);
                                    result = EncryptedStore.decrypt(new String(baos.toByteArray(), StandardCharsets.UTF_8));
                                } catch (Exception ex) {
                                    LOG.error(ex.getMessage(), ex);
                                }
                                // Whatever result holds here is cached: the decrypted value, or
                                // defaultValue if the file was unreadable. Later reads return it
                                // even when they pass another default. A missing file caches
                                // nothing.
                                cache.put(key, new CachedValue(result));
                            }
                        }
                    }
                    catch(Exception ex) {
                        // A failure outside the inner read block returns null rather than
                        // defaultValue, and caches nothing.
                        result = null;
                        LOG.error(ex.getMessage(), ex);
                    }
                    finally {
                        // Runs on every path, so a stream opened for a successful or failed read
                        // gets closed.
                        StreamUtils.closeInput(is);
                    }
                    break;
                default:
                    // Any other Type yields null, even when a default was passed.
                    result = null;
                    break;
            }
        }
        return result;
    }

    /**
     * basePath ends with a separator, so the key's string form becomes the file name inside the
     * versioned directory.
     */
    private String filePath(Key key) {
        return basePath + key;
    }

    /**
     * A cleared entry stays cleared; only a put, which stores a fresh CachedValue, or dropping the
     * entry from the cache ends the removal.
     */
    private static class CachedValue {
        private boolean cleared = false;
        private Serializable value;
        CachedValue(Serializable value) {
            this.value = value;
        }
        public void clear() {
            this.cleared = true;
            this.value = null;
        }
        public Serializable getValue() {
            return value;
        }
        public boolean isCleared() {
            return this.cleared;
        }
    }

    /**
     * Value and file path handed to SaveGlobalDataTask, or with a null value to
     * DeleteGlobalDataTask. equals also requires other.canEqual(this), so a subclass overriding
     * canEqual can refuse equality with this class.
     */
    public static class GlobalFileData {
        private final Serializable value;
        private final String filePath;

        public GlobalFileData(Serializable value, String filePath) {
            this.value = value;
            this.filePath = filePath;
        }

        protected boolean canEqual(Object other) {
            return other instanceof GlobalFileData;
        }

        public String getFilePath() {
            return this.filePath;
        }

        public Serializable getValue() {
            return this.value;
        }

        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof GlobalFileData)) {
                return false;
            }
            GlobalFileData other = (GlobalFileData) o;
            if (!other.canEqual(this)) {
                return false;
            }
            Serializable this$value = getValue();
            Serializable other$value = other.getValue();
            if (this$value == null ? other$value != null : !this$value.equals(other$value)) {
                return false;
            }
            String this$filePath = getFilePath();
            String other$filePath = other.getFilePath();
            return !(this$filePath == null ? other$filePath != null : !this$filePath.equals(other$filePath));
        }

        public int hashCode() {
            Serializable value = getValue();
            // Null parts hash as 43; with both null the result is (43 + 59) * 59 + 43 = 6061.
            int i = ((value == null ? 43 : value.hashCode()) + 59);
            String filePath = getFilePath();
            return i * 59 + (filePath == null ? 43 : filePath.hashCode());
        }

        public String toString() {
            return "GlobalData.GlobalFileData(mValue=" + getValue() + ", mFilePath=" + getFilePath() + ")";
        }
    }

    private String basePath;

    private void setupDirectories(Context context) {
        /* バージョン番号付きのディレクトリを使う */
        File dir100 = new File(context.getFilesDir().getAbsolutePath() + File.separator + "globaldata101");
        if (!dir100.exists()) {
            if (!dir100.mkdir()) {
                LOG.fatal("Failed to Global Data Area.");
            }
        }
        basePath = dir100.getAbsolutePath() + File.separator;

        /* 旧 globaldata は削除する */
        File dir = new File(context.getFilesDir().getAbsolutePath() + File.separator + "globaldata");
        if (dir.exists()) {
            LOG.info("dir100 is exists.");
            // dir の各ファイルを削除する。
            String dirPath = dir.getAbsolutePath() + File.separator;
            // Only files named after FILE keys are deleted; any other file keeps the old directory
            // non-empty, so the dir.delete below fails and is just logged.
            for (Key key : Key.values()) {
                if (key.getType() == Type.FILE) {
                    File file = new File(dirPath + key);
                    if (file.exists()){
                        if (!file.delete()){
                            LOG.info("cant delete file = " + file);
                        }
                    }
                }
            }
            // dir を削除する。
            if (!dir.delete()){
                LOG.info("cant delete dir100 = " + dir);
            }
        }
        // Calling initialize again replaces this map and drops every registered listener.
        listeners = new HashMap<>();
    }

    /**
     * setupDirectories must come first: the FRAME_RATE read below needs basePath if that key is
     * file-backed, and putGlobalData notifies through the map it creates.
     */
    public static void initialize(Context context) {
        instance.setupDirectories(context);

        // AppConfig の内容を表示
        LOG.info("AppConfig " + AppConfig.getInstance().toString());

        // 保存済みの FRAME_RATE を TARGET_FRAME_RATE に設定する。
        float frame_rate = (float) getGlobalData(Key.FRAME_RATE, 30f);

        // The (float) cast above throws ClassCastException if FRAME_RATE holds anything but a
        // Float; an absent key yields 30.
        putGlobalData(Key.TARGET_FRAME_RATE, frame_rate);

        /* TargetResolutionを設定する */
        final Size RESOLUTION_FULL_HD = new Size(1920, 1080);
        // Size.toString gives "1920x1080", so TARGET_RESOLUTION is stored as that string,
        // overwriting any earlier value on each initialize.
        putGlobalData(Key.TARGET_RESOLUTION, RESOLUTION_FULL_HD.toString());
    }

    public static boolean getBoolean(Key key, boolean value) {
        return instance.getBooleanLocked(key, value);
    }

    /**
     * Falls back to the passed value when the stored one is null or not a Boolean, because the
     * failed unboxing or cast is caught here.
     */
    private synchronized boolean getBooleanLocked(Key key, boolean value) {
        try {
            value = (boolean)loadGlobalData(key, value);
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
        }
        return value;
    }

    /**
     * Runs on the caller's thread with the store lock held; listeners are visited in HashMap
     * order, and a callback may call back into the store since the lock is reentrant.
     */
    private void notifyDataChanged(Key changedKey) {

        if (listeners != null && !listeners.isEmpty()) {
            for (Map.Entry<DataChangeListener, List<Key>> entry : listeners.entrySet()) {
                if (entry.getValue().contains(changedKey)) {
                    LOG.debug("onChangeData key=" + changedKey);
                    entry.getKey().onDataChanged(changedKey);
                }
            }
        }
    }

    private void notifyDataRemoved(Key removedKey) {

        if (listeners != null && !listeners.isEmpty()) {
            for (Map.Entry<DataChangeListener, List<Key>> entry : listeners.entrySet()) {
                if (entry.getValue().contains(removedKey)) {
                    LOG.debug("onRemoveData key=" + removedKey);
                    entry.getKey().onDataRemoved(removedKey);
                }
            }
        }
    }

    /**
     * Every exception, including GlobalDataException for a null key, is logged and swallowed, so
     * callers cannot tell a put failed.
     */
    public static void putGlobalData(Key key, Serializable value) {
        try {
            instance.putGlobalDataLocked(key, value);
        } catch (Exception ex) {
            LOG.error(ex.getMessage(),  ex);
        }
    }

    private synchronized void putGlobalDataLocked(Key key, Serializable value)
            throws GlobalDataException {
        LOG.debug("putGlobalData key=" + key);
        if (key == null) {
            throw new GlobalDataException("key is null.");
        }
        switch (key.getType()) {
            case MEMORY:
                // A put replaces any removal marker with a fresh entry.
                cache.put(key, new CachedValue(value));
                notifyDataChanged(key);
                break;
            case SESSION:
                cache.put(key, new CachedValue(value));
                notifyDataChanged(key);
                break;
            case FILE:
                cache.put(key, new CachedValue(value));
                // The cache is updated before the save task is started, so reads served from the
                // cache return the new value whatever the task's timing.
                AppEventDispatcher.getInstance().createTask(SaveGlobalDataTask.class)
                        .execute(new GlobalFileData(value, filePath(key)));
                notifyDataChanged(key);
                break;
        }
    }

    public static void removeGlobalData(Key key) {
        instance.removeGlobalDataLocked(key);
    }

    /**
     * A null key is ignored. Listeners are notified of removal even when no value was cached.
     */
    private synchronized void removeGlobalDataLocked(Key key) {
        if (key != null) {
            switch(key.getType()) {
                case MEMORY:
                case SESSION:
                    if (cache.containsKey(key)) {
                        // Marked rather than removed, so hasData is false and reads return the
                        // default until a new put.
                        cache.get(key).clear();
                    }
                    notifyDataRemoved(key);
                    break;

                case FILE:
                    if (!cache.containsKey(key)) {
                        // Without an entry, a read before the delete task runs would load the old file.
                        cache.put(key, new CachedValue(null));
                    }
                    cache.get(key).clear();
                    AppEventDispatcher.getInstance().createTask(DeleteGlobalDataTask.class)
                            .execute(new GlobalFileData(null, filePath(key)));
                    notifyDataRemoved(key);
                    break;
            }
        }
    }

    public static void registerListener(DataChangeListener listener, List<Key> keys) {
        instance.registerListenerLocked(listener, keys);
    }

    /**
     * Re-registering a listener replaces its key list. The list is kept by reference, so later
     * changes to it change which keys reach the listener.
     */
    private synchronized void registerListenerLocked(DataChangeListener listener, List<Key> keys) {
        if (listeners.containsKey(listener)) {
            listeners.remove(listener);
        }
        listeners.put(listener, keys);
    }

    public interface DataChangeListener {
        void onDataChanged(Key changedKey);
        void onDataRemoved(Key removedKey);

    }
}
