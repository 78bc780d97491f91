package app.task;

import java.util.List;

import filetransfer.TransferNotifyData;

/**
 * Told by FileTransferManager, on the main thread, whenever the transfer list changes.
 */
public interface ClipFinishListener {

    void onTransferListUpdated(List<TransferNotifyData> notifyData);
}
