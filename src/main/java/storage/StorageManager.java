/*
 * Holds one internal and one external FileStore built by init, and reports free space on the app's
 * external files volume with coarse size categories. init must run before the static getters;
 * until then they throw NullPointerException.
 */
package storage;

import android.content.Context;
import android.os.StatFs;

import app.util.AppConfig;

import logging.Logger2;
import logging.LoggerFactory;

public final class StorageManager {
  private static final Logger2 log = LoggerFactory.getLogger(StorageManager.class);

  /**
   * 1024 * 1024 bytes, so SMALL_THRESHOLD is 314572800 bytes and MEDIUM_THRESHOLD is 629145600
   * bytes.
   */
  private static final long MB = 1048576; /* 1024 * 1024 */
  private static final long SMALL_THRESHOLD = 300L * MB;
  private static final long MEDIUM_THRESHOLD = 600L * MB;

  private final FileStore internalStore;

  private final FileStore externalStore;

  private static Context appContext = null;

  private static StorageManager instance = null;

  private StorageManager(Context context) {
    internalStore = new FileStore(context.getFilesDir().getAbsolutePath());
    externalStore = new FileStore(AppConfig.getInstance().getBaseDirectory());
  }

  public static void init(Context context) {
    appContext = context;
    instance = new StorageManager(appContext);
  }

  public static FileStore getExternalStore() {
    return instance.externalStore();
  }

  public static FileStore getInternalStore() {
    return instance.internalStore();
  }

  public static long getAvailableSpace() {
    final var stat = new StatFs(appContext.getExternalFilesDir(null).getPath());
    // Multiplies available blocks by block size to get bytes; for example, 1000 blocks of 4096
    // bytes give 4096000.
    return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
  }

  public static boolean isSmall(final long space) {
    return space <= SMALL_THRESHOLD;
  }
  /**
   * Exactly 300 MB counts as small, not medium; exactly 600 MB counts as medium, and anything
   * larger is neither.
   */
  public static boolean isMedium(final long space) {
    return SMALL_THRESHOLD < space && space <= MEDIUM_THRESHOLD;
  }

  public FileStore externalStore() {
    return this.externalStore;
  }

  public FileStore internalStore() {
    return this.internalStore;
  }
}
