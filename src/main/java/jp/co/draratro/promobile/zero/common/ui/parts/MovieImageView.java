/*
 * Loads video thumbnails off the main thread and shows them, with a loading or offline icon in
 * between. All instances share one single-thread executor, an LRU cache of bitmaps and a set of
 * keys whose load failed, so a key is not decoded again while it is cached or marked failed.
 * setThumbnail records the requested key and either serves a cache hit at once or queues a load.
 * The result is posted to the main thread and applied only if the view still wants that key, which
 * keeps reused views from showing stale images.
 */
package jp.co.draratro.promobile.zero.common.ui.parts;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.LruCache;
import android.util.Pair;

import androidx.appcompat.widget.AppCompatImageView;

import app.util.VideoThumbnails;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.ClipFileData;
import jp.co.draratro.promobile.zero.common.data.classes.XDCAMPocketMeta;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * 画像ブラウザでサムネイル表示に使用するView.
 * 動画サムネイルの非同期読み出しとキャッシュを行う.
 */
public class MovieImageView extends AppCompatImageView {
    private static final Logger2 logger = LoggerFactory.getLogger(MovieImageView.class);

    /**
     * One thread, so queued loads run one at a time in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Sized in bytes through getAllocationByteCount, up to 375 * 1024 * 1024 = 393,216,000 bytes
     * across all views.
     */
    private static final LruCache<String, Bitmap> thumbnailCache = new LruCache<String, Bitmap>(375 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getAllocationByteCount();
        }
    };
    /**
     * Synchronized because the executor thread writes to it while the main thread reads it; keys
     * in it are shown as offline without another attempt.
     */
    private static final Set<String> failedKeys = Collections.synchronizedSet(new HashSet<>());

    /**
     * Key most recently requested for this view; results for any other key are ignored.
     */
    private String thumbnailKey = null;

    public MovieImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * サムネイルの読み出し。サムネイルを取得できない時は bitmap が null になる
     *
     * @param filePath [0]: サムネイルを作成するファイル名, [1]: サムネイルのキャッシュキー
     * @return (キャッシュキー, サムネイルbitmap). 失敗時は bitmap が null
     */
    private Pair<String, Bitmap> loadThumbnail(String... filePath) {
        String path = filePath[0];
        String key = filePath[1];

        // Checked again on the executor because an earlier queued load for the same key may
        // already have filled the cache.
        Bitmap bitmap = thumbnailCache.get(key);
        if (bitmap != null) {
            // 最新であることをマークする
            thumbnailCache.put(key, bitmap);
        } else {
            // キャッシュに無い場合は失敗済みでなければその場で取得を試す
            if (!failedKeys.contains(key)) {
                try {
                    bitmap = VideoThumbnails.getVideoFrame(path);

                    if (bitmap != null) {
                        // 取得できたのでキャッシュに入れる
                        thumbnailCache.put(key, bitmap);

                        // ここには来ないと思うが、一応
                        failedKeys.remove(key);
                    }
                } catch (Exception e) {
                    logger.error("Thumbnail Create Error. " + path);
                    bitmap = null;
                } finally {
                    // The finally block marks the key as failed both when decoding throws and when
                    // it returns null.
                    if (bitmap == null) {
                        logger.error("Thumbnail null");
                        failedKeys.add(key);
                    }
                }
            }
        }

        return new Pair<>(key, bitmap);
    }

    /**
     * サムネイル読み出し結果を反映する
     *
     * @param result サムネイル読み出し結果
     */
    private void applyThumbnail(Pair result) {
        // loadThumbnail() は非同期で処理されるため、呼び出しの順番が維持されない場合があります。
        // サムネイルが書き換えられた後にもその前のサムネイルが呼び出される可能性があるため、
        // 最後に指定されたキーのサムネイルだけを上書きするようにします。
        if (((String) result.first).equals(thumbnailKey)) {
            // A null bitmap means the load failed or the key was already marked failed, so the
            // offline icon is shown.
            if (result.second != null) {
                setImageBitmap((Bitmap) result.second);
            } else {
                setImageResource(R.drawable.ic_image_browser_offline);
            }
        }
    }

    /**
     * サムネイルを読み出し、メインスレッドで View に適用する
     */
    private void loadThumbnailAsync(String filePath, String key, Handler handler) {
        // Runs on the executor thread; only the view update is posted to the main looper.
        Pair<String, Bitmap> result = loadThumbnail(filePath, key);
        handler.post(() -> {
            applyThumbnail(result);
        });
    }

    public String getThumbnailKey() {
        return thumbnailKey;
    }

    /**
     * meta.xml の UMID 参照がキーと一致する場合のみサムネイルをセットする
     *
     * @param filePath     [0]: サムネイルを作成する動画のファイルパス, [1]: meta.xml のパス
     * @param thumbnailKey サムネイルref
     */
    public void setThumbnailFromMeta(List<String> filePath, String thumbnailKey) {
        // meta.xml を読み込む
        XDCAMPocketMeta meta = new XDCAMPocketMeta(filePath.get(1));
        // Only a valid meta.xml whose UMID reference equals the key leads to a load; anything else
        // shows the offline icon.
        if (XDCAMPocketMeta.isValid(getContext(), meta.getXmlData()) && thumbnailKey.equals(meta.getUmidRef())) {
            setThumbnail(filePath.get(0), thumbnailKey);
        } else {
            // meta.xml の不一致はコピー失敗扱い
            this.thumbnailKey = thumbnailKey;
            // The key is still recorded, so a pending load for an earlier key cannot overwrite
            // this icon.
            setImageResource(R.drawable.ic_image_browser_offline);
        }
    }

    /**
     * サムネイルをセットする。サムネイルは非同期で取得するため呼び出しブロックしない
     *
     * @param filePath     サムネイルを作成する動画のファイルパス
     * @param thumbnailKey サムネイルのキャッシュキー
     */
    public void setThumbnail(String filePath, String thumbnailKey) {
        // Recorded first, so results still in flight for a previous key are discarded by
        // applyThumbnail.
        this.thumbnailKey = thumbnailKey;
        Bitmap bitmap = thumbnailCache.get(thumbnailKey);
        if (bitmap != null) {
            // キャッシュがある場合はそのまま使う
            setImageBitmap(bitmap);

            // 最新にする
            thumbnailCache.put(thumbnailKey, bitmap);
        } else {
            setImageResource(R.drawable.ic_image_browser_loading);

            // キャッシュがない場合は失敗済みでなければ非同期で取得を試みる
            if (!failedKeys.contains(thumbnailKey)) {
                // The handler targets the main looper whatever thread calls setThumbnail.
                Handler handler = new Handler(Looper.getMainLooper());
                executor.submit(() -> {
                    loadThumbnailAsync(filePath, thumbnailKey, handler);
                });
            } else {
                setImageResource(R.drawable.ic_image_browser_offline);
            }
        }
    }

    public void setMovieThumbnail(ClipFileData clipFileData) {
        // Uses the clip's movie path as the source and its stored cache key as the key.
        setThumbnail(clipFileData.getMovieFilePath(), clipFileData.getThumbnailCashKey());
    }
}
