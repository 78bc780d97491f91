/*
 * Holds a transfer's destination file names, source file paths, total byte count and sent byte
 * count as a serializable value with value-based equality. equals and hashCode both read every
 * field through the getters, in the same order, so they agree with each other.
 */
package filetransfer;

import java.io.Serializable;
import java.util.List;

import logging.Logger2;
import logging.LoggerFactory;

public class FileTransferData implements Serializable {
    private static final long serialVersionUID = -2277244770805219477L;

    private static final Logger2 log = LoggerFactory.getLogger(FileTransferData.class);

    private List<String> destFileNames;

    private List<String> sourceFilePaths;

    private long totalSize;

    private long sentSize;

    /**
     * equals calls this on the other object, so a subclass can override it to demand its own type
     * and equality stays symmetric with plain instances.
     */
    protected boolean canEqual(Object o) {
        return o instanceof FileTransferData;
    }

    public List<String> getDestFileNames() {
        return destFileNames;
    }

    public long getSentSize() {
        return sentSize;
    }

    public List<String> getSourceFilePaths() {
        return sourceFilePaths;
    }

    public long getTotalSize() {
        return totalSize;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof FileTransferData)) {
            return false;
        }
        FileTransferData other = (FileTransferData) o;
        if (!other.canEqual(this)) {
            return false;
        }
        if (getTotalSize() != other.getTotalSize()) {
            return false;
        }
        if (getSentSize() != other.getSentSize()) {
            return false;
        }
        List<String> thisDestFileNames = getDestFileNames();
        List<String> otherDestFileNames = other.getDestFileNames();
        // A null list equals only null; otherwise List.equals compares the elements in order.
        if (thisDestFileNames == null ? otherDestFileNames != null : !thisDestFileNames.equals(otherDestFileNames)) {
            return false;
        }
        List<String> thisSourceFilePaths = getSourceFilePaths();
        List<String> otherSourceFilePaths = other.getSourceFilePaths();
        if (thisSourceFilePaths == null ? otherSourceFilePaths != null : !thisSourceFilePaths.equals(otherSourceFilePaths)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        long thisTotalSize = getTotalSize();
        // Folds the long into an int by XORing its high and low 32-bit halves: 0x1_00000002 gives
        // 0x1_00000003, which becomes 3 after the cast.
        result = result * 59 + (int) (thisTotalSize >>> 32 ^ thisTotalSize);
        long thisSentSize = getSentSize();
        result = result * 59 + (int) (thisSentSize >>> 32 ^ thisSentSize);
        List<String> thisDestFileNames = getDestFileNames();
        // A null list adds the fixed 43, while an empty list adds 1, so the two hash differently.
        result = result * 59 + (thisDestFileNames == null ? 43 : thisDestFileNames.hashCode());
        List<String> thisSourceFilePaths = getSourceFilePaths();
        result = result * 59 + (thisSourceFilePaths == null ? 43 : thisSourceFilePaths.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "FileTransferData(mDestFileName=" + getDestFileNames() + ", mSourceFilePath=" + getSourceFilePaths()
                + ", mTotalSize=" + getTotalSize() + ", mSentSize=" + getSentSize() + ")";
    }
}
