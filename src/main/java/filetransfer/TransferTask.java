/*
 * Base for one upload: it pairs a ClipTransferData subtype, bound as FtpTransferTask, with the
 * Callback it reports through. Subclasses implement execute and cancel. FileTransferManager's
 * worker thread calls execute for the head of the queue. The manager calls cancel when
 * deactivating, aborting or deleting. notifyCallback lets a subclass push progress to the
 * callback.
 */
package filetransfer;

import jp.co.draratro.promobile.zero.common.data.classes.ClipTransferData;

import logging.Logger2;
import logging.LoggerFactory;

public abstract class TransferTask<FtpTransferTask extends ClipTransferData> {
    private static final Logger2 log = LoggerFactory.getLogger(TransferTask.class);
    private final FtpTransferTask data;
    private final Callback callback;

    public TransferTask(FtpTransferTask data, Callback callback) {
        this.data = data;
        this.callback = callback;
    }

    public abstract void execute();

    /**
     * 転送中ﾀｽｸをｷｬﾝｾﾙ
     * @param isStatusMark ｺﾝﾄﾛｰﾙﾊﾟﾈﾙから中止されたﾀｽｸ
     */
    public abstract void cancel ( boolean isStatusMark) ;

    /**
     * equals asks this of the other object, so a subclass can refuse equality with other task
     * types.
     */
    protected boolean canEqual(Object o) {
        return o instanceof TransferTask;
    }

    public Callback getCallback() {
        return callback;
    }

    public FtpTransferTask getData() {
        return data;
    }

    /**
     * Final, so every subclass reports through the same path; callback must be non-null, because
     * it is called without a check.
     */
    protected final void notifyCallback() {
        callback.onTransferUpdated();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TransferTask)) {
            return false;
        }
        TransferTask other = (TransferTask) o;
        if (!other.canEqual(this)) {
            return false;
        }
        Object thisData = getData();
        Object otherData = other.getData();
        // Tasks are equal when both their data and their callbacks are equal, with null equal only
        // to null.
        if (thisData == null ? otherData != null : !thisData.equals(otherData)) {
            return false;
        }
        Object thisCallback = getCallback();
        Object otherCallback = other.getCallback();
        if (thisCallback == null ? otherCallback != null : !thisCallback.equals(otherCallback)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        Object thisData = getData();
        result = result * 59 + (thisData == null ? 43 : thisData.hashCode());
        Object thisCallback = getCallback();
        result = result * 59 + (thisCallback == null ? 43 : thisCallback.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "FileTransferTask(mSettingData=" + getData() + ", mICallback=" + getCallback() + ")";
    }

    public interface Callback {
        void onTransferUpdated();
    }
}
