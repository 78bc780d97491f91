/*
 * Serializable holder of saved transfer state: a list of transfer records, plus a list of
 * identifiers that orders them. Both fields start null, and the setters replace them by storing
 * the reference that is passed in. Equality and hashing cover both lists and treat null as a
 * distinct value.
 */
package jp.co.draratro.promobile.zero.common.data.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** 転送結果保存クラス */
public class ClipTransferSaveData implements Serializable {
    /** シリアルバージョンUID */
    private static final long serialVersionUID = 1L;

    /** 転送/キュー情報のリスト */
    private ArrayList<ClipTransferData> mClipTransferDataList;

    /** 転送する情報の識別子順リスト */
    private List<String> mTaskQueue;

    protected boolean canEqual(Object other) {
        return other instanceof ClipTransferSaveData;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ClipTransferSaveData)) {
            return false;
        }
        ClipTransferSaveData other = (ClipTransferSaveData) o;
        // This asks the other object's canEqual, not this one's. A subclass that overrides
        // canEqual can therefore refuse equality with this class, which keeps equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        ArrayList<ClipTransferData> clipTransferDataList = this.getClipTransferDataList();
        ArrayList<ClipTransferData> otherClipTransferDataList = other.getClipTransferDataList();
        // List equality depends on order and uses ClipTransferData.equals, which falls back to
        // Object identity. Two saves match only when they hold the very same record objects in the
        // same order.
        if (clipTransferDataList == null ? otherClipTransferDataList != null :
                !clipTransferDataList.equals(otherClipTransferDataList)) {
            return false;
        }
        List<String> taskQueue = this.getTaskQueue();
        List<String> otherTaskQueue = other.getTaskQueue();
        if (taskQueue == null ? otherTaskQueue != null : !taskQueue.equals(otherTaskQueue)) {
            return false;
        }
        return true;
    }

    public ArrayList<ClipTransferData> getClipTransferDataList() {
        return mClipTransferDataList;
    }

    public List<String> getTaskQueue() {
        return mTaskQueue;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        ArrayList<ClipTransferData> clipTransferDataList = this.getClipTransferDataList();
        // 43 stands for a null list. When both lists are null the hash is (1*59+43)*59+43 = 6061.
        result = result * PRIME + (clipTransferDataList == null ?
                43 : clipTransferDataList.hashCode());
        List<String> taskQueue = this.getTaskQueue();
        result = result * PRIME + (taskQueue == null ? 43 : taskQueue.hashCode());
        return result;
    }

    public void setClipTransferDataList(ArrayList<ClipTransferData> clipTransferDataList) {
        mClipTransferDataList = clipTransferDataList;
    }

    public void setTaskQueue(List<String> taskQueue) {
        mTaskQueue = taskQueue;
    }

    @Override
    public String toString() {
        return "ClipTransferSaveData(mClipTransferDataList=" + this.getClipTransferDataList()
                + ", mTaskQueue=" + this.getTaskQueue() + ")";
    }
}
