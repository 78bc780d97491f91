/*
 * Holds an immutable, serializable record of a clip transfer: the clip id, its TransferStatus and
 * any serializable detail object. Lombok generates getters with the m prefix stripped (getId,
 * getStatus, getDetailData), plus equals, hashCode and toString over all fields.
 */
package jp.co.draratro.promobile.zero.common.data.classes;

import java.io.Serializable;

import filetransfer.TransferStatus;

import logging.Logger2;
import logging.LoggerProvider;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Accessors(prefix = "m")
@ToString
@EqualsAndHashCode
public final class FileTransferSaveData implements Serializable {
    private static final Logger2 log = LoggerProvider.getLogger(FileTransferSaveData.class);

    private static final long serialVersionUID = 1L;

    /** clip ID */
    private final String mId;

    /** transfer status */
    private final TransferStatus mStatus;

    /** detail info */
    private final Serializable mDetailData;

    public FileTransferSaveData(String id, TransferStatus status, Serializable detailData) {
        mId = id;
        mStatus = status;
        mDetailData = detailData;
    }
}
