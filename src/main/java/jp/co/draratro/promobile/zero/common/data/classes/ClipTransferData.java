package jp.co.draratro.promobile.zero.common.data.classes;

import app.util.MetadataIdProvider;
import app.util.StringUtils;

import filetransfer.TransferStatus;
import filetransfer.TransferTask;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.promobile.zero.ftp.FtpConfig;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * Management class of Clip File name and Destination File name.
 */
public class ClipTransferData implements Serializable {
    private static final int HASH_CODE_CHECK = 31;

    private static final long serialVersionUID = 1L;

    private static final Logger2 log = LoggerFactory.getLogger(ClipTransferData.class);

    private String mDispName;
    private String mHost;
    private int mPort;
    private String mPass;
    private String mUser;
    private boolean mPsvMode;
    private String mUploadDir;
    private boolean mExplicitMode;

    private List<String> mSourceFilePath;
    private List<String> mDestFileName;
    private long mTotalSize;
    private long mSentSize;
    /** Thumbnail cash key */
    private final String mThumbnailCashKey;
    /** Creation date and time */
    private final String mCreationDate;
    private String mId;
    private TransferStatus mStatus;

    /**
     * Constructor
     *
     * @param ftpSettings     ftp setting
     * @param sourceFilePath  source file paths (movie file first)
     * @param thumbnailCashKey  Thumbnail cash key
     * @param creationDate     Creation date and Time
     * @param id  Transfer data ID
     * @param status  Transfer task status
     * @param sentSize       Uploaded size
     */
    public ClipTransferData(
           FtpConfig.FtpSettings ftpSettings,
           List<String> sourceFilePath,
           String thumbnailCashKey,
           String creationDate,
           String id,
           TransferStatus status,
           long sentSize) {
        // Settings are copied into fields here, so later changes to ftpSettings do not reach this
        // object.
        this.mDispName = ftpSettings.getName();
        this.mHost = ftpSettings.getHost();
        this.mPort = ftpSettings.getPort();
        this.mPass = ftpSettings.getPass();
        this.mUser = ftpSettings.getUser();
        this.mUploadDir = ftpSettings.getUploadDir();
        this.mPsvMode = ftpSettings.isPassiveMode();
        this.mExplicitMode = ftpSettings.isExplicitMode();

        // The list is kept by reference, not copied, so later edits by the caller show here.
        this.mSourceFilePath = sourceFilePath;
        this.mDestFileName = new ArrayList<String>();
        // Needs at least two source paths, or get throws. Index 0 is the movie file, and
        // destination names keep the same order as the sources.
        this.mDestFileName.add(StringUtils.convertFileName(new File(sourceFilePath.get(0)).getName()));
        this.mDestFileName.add(StringUtils.convertFileName(new File(sourceFilePath.get(1)).getName()));
        // Total size counts only the first file; File.length() gives 0 for a missing file.
        this.mTotalSize = new File(sourceFilePath.get(0)).length();
        this.mSentSize = sentSize;
        this.mThumbnailCashKey = thumbnailCashKey;
        this.mCreationDate = creationDate;
        this.mId = id;
        this.mStatus = status;
    }

    /**
     * Constructor
     *
     * @param ftpSettings     ftp setting
     * @param sourceFilePath  source file paths (movie file first)
     * @param thumbnailCashKey  Thumbnail cash key
     * @param creationDate     Creation date and Time
     * @param status  Transfer task status
     */
    public ClipTransferData(
            FtpConfig.FtpSettings ftpSettings,
            List<String> sourceFilePath,
            String thumbnailCashKey,
            String creationDate,
            TransferStatus status) {
        // Starts with sent size 0 and a null id, then replaces the id with a newly generated one.
        this(ftpSettings, sourceFilePath, thumbnailCashKey, creationDate, null, status, 0);
        this.mId = createId();
    }

    /**
     * Constructor
     * @param src ClipTransferData source
     * @param status  Transfer task status
     */
    public ClipTransferData(TransferTask src, TransferStatus status) {
        // Copies settings and sizes from the task's data but takes the given status. Destination
        // names get a new list, while the source path list is shared.
        ClipTransferData data = src.getData();
        this.mDispName = data.getDispName();
        this.mHost = data.getHost();
        this.mPort = data.getPort();
        this.mPass = data.getPass();
        this.mUser = data.getUser();
        this.mUploadDir = data.getUploadDir();
        this.mPsvMode = data.isPsvMode();
        this.mExplicitMode = data.isExplicitMode();

        this.mSourceFilePath = data.getSourceFilePath();
        this.mDestFileName = new ArrayList<String>();
        this.mDestFileName.addAll(data.getDestFileName());
        this.mTotalSize = data.getTotalSize();
        this.mSentSize = data.getSentSize();
        this.mThumbnailCashKey = data.getThumbnailCashKey();
        this.mCreationDate = data.getCreationDate();
        this.mId = data.getId();
        this.mStatus = status;
    }

    private String createId() {
        return MetadataIdProvider.generateId();
    }

    /**
     * Add Upload size.
     *
     * @param size  Added size
     */
    public void addSentSize(long size) {
        // Not capped by mTotalSize, and a negative size lowers the count.
        this.mSentSize += size;
    }

    /**
     * Equivalent check.
     *
     * @param other Comparison object
     * @return true:equal, false:not equal
     */
    @Override
    public boolean equals(Object other) {
        // Identity equality: two instances with the same content are not equal, so list lookup and
        // removal need the same object.
        return super.equals(other);
    }

    /**
     * Get Creation date and Time.
     *
     * @return Creation date and time
     */
    public String getCreationDate() {
        return mCreationDate;
    }

    public List<String> getDestFileName() {
        return mDestFileName;
    }

    public String getDispName() {
        return mDispName;
    }

    public String getHost() {
        return mHost;
    }

    public String getId() {
        return mId;
    }

    public String getPass() {
        return mPass;
    }

    public int getPort() {
        return mPort;
    }

    public long getSentSize() {
        return mSentSize;
    }

    public List<String> getSourceFilePath() {
        return mSourceFilePath;
    }

    public TransferStatus getStatus() {
        return mStatus;
    }

    /**
     * Get Thumbnail cash key.
     *
     * @return Thumbnail cash key
     */
    public String getThumbnailCashKey() {
        return mThumbnailCashKey;
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    public String getUploadDir() {
        return mUploadDir;
    }

    public String getUser() {
        return mUser;
    }

    @Override
    public int hashCode() {
        final int PRIME = HASH_CODE_CHECK;
        int result = 1;
        // Both keys are final and must be non-null, or this throws. The hash therefore never
        // changes during the object's life.
        result = result * PRIME + this.mThumbnailCashKey.hashCode();
        result = result * PRIME + this.mCreationDate.hashCode();
        return result;
    }

    /**
     * Destination information are effective.
     *
     * @return true:effective, false:ineffective
     */
    public boolean isDestinationEffectiveness() {
        // Host, display name, user and password must all be non-empty. Port and upload directory
        // are not checked.
        return !(StringUtils.isEmpty(getHost()) || StringUtils.isEmpty(getDispName())
                || StringUtils.isEmpty(getUser()) || StringUtils.isEmpty(getPass()));
    }

    public boolean isExplicitMode() {
        return mExplicitMode;
    }

    public boolean isPsvMode() {
        return mPsvMode;
    }

    /**
     * Stored by reference, so later changes to the given list show in this object.
     */
    public void setDestFileName(List<String> destFileName) {
        this.mDestFileName = destFileName;
    }

    /**
     * Displayed server name
     *
     * @param dispName  name
     */
    public void setDispName(String dispName) {
        this.mDispName = dispName;
    }

    /**
     * Set explicit mode flag.
     *
     * @param explicitMode true:explicit mode, false:implicit mode
     */
    public void setExplicitMode(boolean explicitMode) {
        this.mExplicitMode = explicitMode;
    }

    /**
     * Set ftp server host address or URL.
     *
     * @param host  host
     */
    public void setHost(String host) {
        this.mHost = host;
    }

    public void setId(String id) {
        this.mId = id;
    }

    /**
     * Set ftp server password.
     *
     * @param pass  password
     */
    public void setPass(String pass) {
        this.mPass = pass;
    }

    /**
     * Set port.
     *
     * @param port  port
     */
    public void setPort(int port) {
        this.mPort = port;
    }

    /**
     * Set passive mode flag.
     *
     * @param psvMode true:passive mode, false:active mode
     */
    public void setPsvMode(boolean psvMode) {
        this.mPsvMode = psvMode;
    }

    /**
     * Set upload size.
     *
     * @param sentSize Sent size
     */
    public void setSentSize(long sentSize) {
        this.mSentSize = sentSize;
    }

    public void setSourceFilePath(List<String> sourceFilePath) {
        this.mSourceFilePath = sourceFilePath;
    }

    public void setStatus(TransferStatus status) {
        this.mStatus = status;
    }

    public void setTotalSize(long totalSize) {
        this.mTotalSize = totalSize;
    }

    public void setUploadDir(String uploadDir) {
        this.mUploadDir = uploadDir;
    }

    /**
     * Set ftp server user.
     *
     * @param user user
     */
    public void setUser(String user) {
        this.mUser = user;
    }

    @Override
    public String toString() {
        return "ClipTransferData(mId=" + this.getId()
                + ", mStatus=" + this.getStatus()
                + ", mDestFileName=" + this.getDestFileName()
                + ", mSourceFilePath=" + this.getSourceFilePath()
                + ", mTotalSize=" + this.getTotalSize()
                + ", mSentSize=" + this.getSentSize()
                + ", mDispName=" + this.getDispName()
                + ", mHost=" + this.getHost()
                + ", mPort=" + this.getPort()
                + ", mUser=" + this.getUser()
                + ", mPass=" + (StringUtils.isEmpty(this.getPass()) ? "" : "********")
                + ", mPsvMode=" + this.isPsvMode()
                + ", mUploadDir=" + this.getUploadDir()
                + ", mExplicitMode=" + this.isExplicitMode()
                + ", mCreationDate=" + this.getCreationDate()
                + ", mThumbnailCashKey=" + this.getThumbnailCashKey()
                + ")";
    }
}
