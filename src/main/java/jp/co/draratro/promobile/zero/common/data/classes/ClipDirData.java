/*
 * Keeps the clips of one directory in three collections. The first is an insertion-ordered map
 * keyed by thumbnail cache key, the second is a list whose order the sort methods hand to a
 * comparator, and the third is a map of selected clips under the same key. The addFile overloads
 * feed the list and the first map. The two-argument setSelected keeps a clip's own flag and the
 * selected map in step, and remove drops the clip from all three. createCopy rebuilds a new
 * directory from the list and re-applies selection by key. Its one-argument form then takes the
 * selection flags from another directory's clips that are equal.
 */
package jp.co.draratro.promobile.zero.common.data.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import appconfig.GlobalDataStore;

import jp.co.draratro.promobile.zero.common.models.ClipFileComparator;

import logging.Logger2;
import logging.LoggerFactory;

import lombok.Data;

/**
 * クリップ管理クラス.
 */
 @Data
public final class ClipDirData implements Serializable {
     private static final long serialVersionUID = 1L;

    private static final Logger2 log = LoggerFactory.getLogger(ClipDirData.class);

    private final String mDirPath;
    /**
     * Keyed by getThumbnailCashKey. When two clips share a key, the later one replaces the earlier
     * one here, but both stay in mClipSortList, so the two can differ in size.
     */
    private final LinkedHashMap<String, ClipFileData> mClipMap;
    private final List<ClipFileData> mClipSortList;
    /**
     * Holds only selected clips, in the order they were first selected. Each key matches a key in
     * mClipMap.
     */
    private final LinkedHashMap<String, ClipFileData> mClipSelectedMap;

    /**
     *
     * ディレクトリフォルダパスをもとに、クリップリスト、選択済みクリップリストを作成.
     * @param dirPath ディレクトリフォルダパス
     */
    public ClipDirData(final String dirPath) {
        this.mDirPath = dirPath;
        this.mClipSortList = new ArrayList<>();
        this.mClipSelectedMap = new LinkedHashMap<>();
        this.mClipMap = new LinkedHashMap<>();
    }

    /**.
     * ファイル数を追加.<br/>
     * @param cilipFileData クリップファイルデータ
     */
    private void addFile(final ClipFileData cilipFileData) {
        this.mClipSortList.add(cilipFileData);
        // Both collections are updated together, so a clip added here can be found by position and
        // by key.
        this.mClipMap.put(cilipFileData.getThumbnailCashKey(), cilipFileData);
    }

    /**
     * ファイル数を追加.<br/>
     * @param moviePath クリップファイルパス
     */
    public void addFile(final String moviePath) {
        // A clip added this way has no meta file path and no meta, and starts unselected.
        this.addFile(new ClipFileData(moviePath, null, null, false));
    }

    /**
     * ファイル数を追加.<br/>
     * @param moviePath クリップファイルパス
     * @param metaFilePath クリップMeta情報ファイルパス
     * @param meta クリップMeta情報
     */
    public void addFile(final String moviePath, final String metaFilePath, final XDCAMPocketMeta meta) {
        this.addFile(new ClipFileData(moviePath, metaFilePath, meta, false));
    }

    /**
     * ファイル数を追加.<br/>
     * @param moviePath クリップファイルパス
     * @param metaFilePath クリップメータ情報パス
     */
    public void addFile(final String moviePath, final String metaFilePath) {
        this.addFile(new ClipFileData(moviePath, metaFilePath, null, false));
    }

    /**.
     * 選択されたクリップデータクラスのリスト.<br/>
     * 選択されたクリップデータクラスのリストです。
     * @return 選択されたクリップリスト
     */
    public LinkedHashMap<String, ClipFileData> getSelectedItems() {
        return this.mClipSelectedMap;
    }

    /**
     * このディレクトリにあるクリップの数を返す
     * @return ファイル数の数値
     */
    public int getFileNum() {
        // Counts map entries, so clips with duplicate keys count once.
        return this.mClipMap.size();
    }

    /**.
     * ファイル名を取得.<br/>
     * @param index インデックス
     * @return クリップファイルデータ
     */
    public ClipFileData getFileItem(final int index) {
        ClipFileData fileData = null;
        // An out-of-range index returns null instead of throwing. With 3 clips, index 3 or -1
        // gives null.
        if ((0 <= index) && (index < this.mClipSortList.size())) {
            fileData = this.mClipSortList.get(index);
        }
        return fileData;
    }

    /**.
     * ファイルデータのインデックスを取得.<br/>
     * @param itemData クリップファイルデータ
     * @return 引数で指定したクリップファイルデータのインデックスを返す。
     */
    public int getFileIndex(final ClipFileData itemData) {
          // Matches with equals and returns -1 when the clip is absent.
          return this.mClipSortList.indexOf(itemData);
    }

    /**
     * 選択されているクリップが存在するかのチェック.
     * @return trueが選択クリップ存在 falseが選択クリップが存在してない状態
     */
    public boolean hasSelected() {
        boolean bRtn = false;

        // Reads each clip's own flag in mClipMap, not mClipSelectedMap, so a flag set directly on
        // a ClipFileData also counts.
        for (Map.Entry<String, ClipFileData> item : mClipMap.entrySet()) {
            if ((item.getValue()).isSelected()) {
                bRtn = true;
                break;
            }
        }
        return bRtn;
    }

    /**
     * クリップ数が上限に達しているかのチェック.
     * @return 上限に達していればtrue
     */
    public boolean isClipFull() {
        int maxCount = 1000;
        // The limit is reached at 1000 keyed clips: 999 gives false and 1000 gives true.
        return mClipMap.size() >= maxCount;
    }

    /**
     * クリップのディレクトリパスの取得.
     * @return クリップディレクトリパス
     */
    public String getDirPath() {
        return mDirPath;
    }

    /**
     * クリップのソートリストを取得.
     * @return クリップのソートリストを取得
     */
    public List<ClipFileData> getClipSortList() {
        return mClipSortList;
    }

    /**
     * クリップの一覧情報を取得.
     * @return クリップの一覧
     */
    public LinkedHashMap<String, ClipFileData> getClipMap() {
        return mClipMap;
    }

    /**
     * クリップのソートリストを指定された条件でソートする.
     * @param data ソート条件
     */
    public void sort(final ClipSortData data) {
        final String clipSortTarget = data.getSortTarget();
        final int clipSortCondition = data.getSortCondition();

        log.info("Sort clipSortTarget = " + clipSortTarget);
        // Only a sort condition of 1 passes true as the second argument. The comparator receives
        // mClipSortList itself, so getFileItem and getFileIndex see the order it leaves, while
        // mClipMap keeps insertion order.
        ClipFileComparator comparator =
                new ClipFileComparator(clipSortTarget,
                        1 == clipSortCondition,
                        mClipSortList);

        comparator.sort();
    }
     public void sort() {
         // Uses the stored sort setting under Key.CLIP_SORT, or ClipSortData.getDefault() when
         // none is stored. The cast requires the stored value to be a ClipSortData.
         final ClipSortData data = (ClipSortData) GlobalDataStore.
                 getGlobalData(Key.CLIP_SORT, ClipSortData.getDefault());
         sort(data);
     }

    /**
     * trueならこのディレクトリの全クリップを選択状態にし、選択されているクリップに追加する.<br>
     * falseなら選択されているクリップを全て解除する.
     */
    public void setSelected(final boolean hasSelected) {
        if (hasSelected) {
            for (Map.Entry<String, ClipFileData> item : mClipMap.entrySet()) {
                // Goes through the two-argument setSelected so that the selected map is filled as
                // well. Clips already selected are not added twice.
                setSelected(item.getValue(), true);
            }
        } else {
            // Only clips in the selected map are cleared. The map is emptied after the loop,
            // because removing entries while iterating it would fail.
            for (Map.Entry<String, ClipFileData> item : mClipSelectedMap.entrySet()) {
                item.getValue().setSelected(hasSelected);
            }
            mClipSelectedMap.clear();
        }
    }

    /**
     * クリップを選択状態にする.<br>
     * 選択と同時に{@link ClipDirData#mClipSelectedMap}に状態が反映される.
     */
    public void setSelected(final ClipFileData clipFileData, final boolean bValue) {
        clipFileData.setSelected(bValue);

        // A key that is already selected is left in place, so the map keeps its first object and
        // its position.
        if (bValue && !this.mClipSelectedMap.containsKey(clipFileData.getThumbnailCashKey())) {
            mClipSelectedMap.put(clipFileData.getThumbnailCashKey(), clipFileData);
        } else if (!bValue) {
            mClipSelectedMap.remove(clipFileData.getThumbnailCashKey());
        }
    }

    /**
     * クリップをこのディレクトリから削除する.
     */
    public void remove(final ClipFileData clipFileData) {
        // The list removes by equals, and both maps remove by key.
        this.mClipSortList.remove(clipFileData);
        this.mClipMap.remove(clipFileData.getThumbnailCashKey());
        this.mClipSelectedMap.remove(clipFileData.getThumbnailCashKey());
    }

    /**
     * コピーを生成.
     * @return コピーのクリップ一覧データ
     */
    public ClipDirData createCopy() {
        final ClipDirData clipDirData = new ClipDirData(getDirPath());
        // The copy is built in the current list order from new ClipFileData objects, which start
        // unselected, so the source's flags are not shared.
        for (int i = 0; i < mClipSortList.size(); i++) {
            ClipFileData clip = mClipSortList.get(i);
            clipDirData.addFile(clip.getMovieFilePath(), clip.getMetaFilePath(), clip.getMeta());
        }
        if (mClipSelectedMap.size() > 0) {
            LinkedHashMap<String, ClipFileData> clipMap = clipDirData.getClipMap();
            for (Map.Entry<String, ClipFileData> e : mClipSelectedMap.entrySet()) {
                // Selection is restored by key. A selected key with no clip in the copy is
                // skipped.
                ClipFileData clipFileData = clipMap.get(e.getKey());

                if (clipFileData != null) {
                    clipDirData.setSelected(clipFileData, true);
                }
            }
        }
        return clipDirData;
    }

    /**
     * 別のクリップディレクトリとクリップの選択状態のみを同期し、マージ後のディレクトリを返す
     * @param another 同期する地のクリップディレクトリ
     * @return マージ済のクリップディレクトリ (selected以外は自身のものを使う)
     */
    public ClipDirData createCopy(final ClipDirData another) {
        final ClipDirData clipDirData = createCopy();
        // When another is null, the result is the plain copy with its own selection.
        if (clipDirData != null && another != null) {
                // Each clip is compared by equals with every clip of another; when several match,
                // the last one's flag wins. The flag and the copy's selected map are updated
                // together.
                for (ClipFileData clipFileA : clipDirData.getClipSortList()) {
                    for (ClipFileData clipFileB : another.getClipSortList()) {
                        if (clipFileA.equals(clipFileB)) {
                            clipDirData.setSelected(clipFileA, clipFileB.isSelected());
                        }
                    }
                }
        }
        return clipDirData;
    }


    /**
     * 保存されている全てのクリップ名を返す.
     */
    public Set<String> getClipNameSet() {
        // Names go into a HashSet, so duplicate names collapse and order is lost. Only clips in
        // mClipMap are read.
        final Set<String> clipNameSet = new HashSet<>();
        for (ClipFileData clipFileData : this.mClipMap.values()) {
            final String clipName = clipFileData.getClipName();
            clipNameSet.add(clipName);
        }
        return clipNameSet;
    }
}
