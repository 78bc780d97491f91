/*
 * Carries one task's state to the listener as a value object: id, a destination file name, source
 * paths, status, byte counts, a destination display name and a thumbnail key. FileTransferManager
 * builds one per task in getNotifyDataList and passes the list to onTransferListUpdated on the
 * main thread. equals and hashCode cover every field, so two snapshots with the same values
 * compare and hash alike.
 */
package filetransfer;

import java.util.List;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * The class is final, so equals needs no canEqual check for subclasses.
 */
public final class TransferNotifyData {
    private static final Logger2 log = LoggerFactory.getLogger(TransferNotifyData.class);
    private final String id;
    private final String destFileName;
    private final List<String> sourceFilePaths;
    private final TransferStatus status;
    private final long totalSize;
    private final long sentSize;
    private final String destinationName;
    private final String thumbnailCashKey;

    /**
     * Stores each argument as given; the source path list is kept by reference, not copied here.
     */
    public TransferNotifyData(String id,String destFileName, List<String> sourceFilePaths, TransferStatus status, long totalSize, long sentSize, String destinationName, String thumbnailCashKey) {
        this.id = id;
        this.destFileName = destFileName;
        this.sourceFilePaths = sourceFilePaths;
        this.status = status;
        this.totalSize = totalSize;
        this.sentSize = sentSize;
        this.destinationName = destinationName;
        this.thumbnailCashKey = thumbnailCashKey;

    }

    public String getDestinationName() {
        return destinationName;
    }

    public String getId() {
        return id;
    }

    public long getSentSize() {
        return sentSize;
    }

    public List<String> getSourceFilePaths() {
        return sourceFilePaths;
    }

    public TransferStatus getStatus() {
        return status;
    }

    public String getThumbnailCashKey() {
        return thumbnailCashKey;
    }

    public long getTotalSize(){
        return totalSize;
    }

    public String getDestFileName() {
        return destFileName;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TransferNotifyData)) {
            return false;
        }
        TransferNotifyData other = (TransferNotifyData) o;
        // The sizes are compared first as plain longs; then each reference field is compared, with
        // null equal only to null.
        if (getTotalSize() != other.getTotalSize()) {
            return false;
        }
        if (getSentSize() != other.getSentSize()) {
            return false;
        }
        String thisId = getId();
        String otherId = other.getId();
        if (thisId == null ? otherId != null : !thisId.equals(otherId)) {
            return false;
        }
        String thisDestFileName = getDestFileName();
        String otherDestFileName = other.getDestFileName();
        if (thisDestFileName == null ? otherDestFileName != null : !thisDestFileName.equals(otherDestFileName)) {
            return false;
        }
        List<String> thisSourceFilePaths = getSourceFilePaths();
        List<String> otherSourceFilePaths = other.getSourceFilePaths();
        if (thisSourceFilePaths == null ? otherSourceFilePaths != null : !thisSourceFilePaths.equals(otherSourceFilePaths)) {
            return false;
        }
        TransferStatus thisStatus = getStatus();
        TransferStatus otherStatus = other.getStatus();
        // Statuses are enum constants, so equals here matches identity.
        if (thisStatus == null ? otherStatus != null : !thisStatus.equals(otherStatus)) {
            return false;
        }
        String thisDestinationName = getDestinationName();
        String otherDestinationName = other.getDestinationName();
        if (thisDestinationName == null ? otherDestinationName != null : !thisDestinationName.equals(otherDestinationName)) {
            return false;
        }
        String thisThumbnailCashKey = getThumbnailCashKey();
        String otherThumbnailCashKey = other.getThumbnailCashKey();
        if (thisThumbnailCashKey == null ? otherThumbnailCashKey != null : !thisThumbnailCashKey.equals(otherThumbnailCashKey)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        long thisTotalSize = getTotalSize();
        // Each long is folded by XORing its upper and lower 32 bits: a sentSize of 0x2_00000005
        // contributes 7.
        result = result * 59 + (int) (thisTotalSize >>> 32 ^ thisTotalSize);
        long thisSentSize = getSentSize();
        result = result * 59 + (int) (thisSentSize >>> 32 ^ thisSentSize);
        String thisId = getId();
        // Fields are mixed in the same order that equals checks them. Each step multiplies the
        // result by 59 and adds the field's hash, with 43 standing in for null.
        result = result * 59 + (thisId == null ? 43 : thisId.hashCode());
        String thisDestFileName = getDestFileName();
        result = result * 59 + (thisDestFileName == null ? 43 : thisDestFileName.hashCode());
        List<String> thisSourceFilePaths = getSourceFilePaths();
        result = result * 59 + (thisSourceFilePaths == null ? 43 : thisSourceFilePaths.hashCode());
        TransferStatus thisStatus = getStatus();
        result = result * 59 + (thisStatus == null ? 43 : thisStatus.hashCode());
        String thisDestinationName = getDestinationName();
        result = result * 59 + (thisDestinationName == null ? 43 : thisDestinationName.hashCode());
        String thisThumbnailCashKey = getThumbnailCashKey();
        result = result * 59 + (thisThumbnailCashKey == null ? 43 : thisThumbnailCashKey.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The labels here are their own names, not the field names, so log searches must use these
        // labels.
        return "FileTransferNotifyData(mId=" + getId() + ", mDestFileName=" + getDestFileName() + ", mSourceFilePath=" + getSourceFilePaths()
                + ", mStatus=" + getStatus() + ", mTotalSize=" + getTotalSize() + ", mSentSize=" + getSentSize() + ", mDestinationName=" + getDestinationName()
                + ", mThumbnailCashKey=" + getThumbnailCashKey() + ")";
    }
}
