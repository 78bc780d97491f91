/*
 * Gathers the checks FtpUploadTask makes before and during an upload: whether a job may start,
 * whether the local MP4 and XML exist and match, whether a partial upload may be resumed, whether
 * the upload directory exists, and whether the last reply refused the action. It reads the clip
 * data given at construction and the client passed in.
 */
package app.upload;

import org.apache.commons.net.ftp.FTPClient;

import streaming.StreamingManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.co.draratro.promobile.zero.common.data.classes.ClipTransferData;
import jp.co.draratro.promobile.zero.common.data.classes.XDCAMPocketMeta;

import filetransfer.TransferStatus;

/**
 * 送信前チェック用class
 */
class TransferPrecheck {
  private final ClipTransferData data;

  TransferPrecheck(ClipTransferData data) {
    this.data = data;
  }

  private boolean isConnected() {
    return StreamingManager.isConnected();
  }

  void checkFilesExist() throws FileNotFoundException {
    File mp4File = new File(data.getSourceFilePath().get(0));
    File xmlFile = new File(data.getSourceFilePath().get(1));

    String key = data.getThumbnailCashKey();
    String metaUmid = new XDCAMPocketMeta(data.getSourceFilePath().get(1)).getUmidRef();
    // The XML's UMID reference must equal the stored thumbnail key, unless the XML has no UMID, in
    // which case both files existing is enough.
    boolean result = mp4File.exists() && xmlFile.exists() && key.equals(metaUmid);

    //UMIDがnullの場合はThumbnailCashKeyチェックを飛ばして転送処理に進む
    boolean isExistIgnoreUmid = metaUmid == null && mp4File.exists() && xmlFile.exists();

    if (isExistIgnoreUmid || result) {
      return;
    }
    throw new FileNotFoundException();
  }

  boolean isTransferable(long serverSize, TransferStatus status) {
    return data.getThumbnailCashKey().equals(new XDCAMPocketMeta(data.getSourceFilePath().get(1)).getUmidRef())
            && status != TransferStatus.ERROR
            && serverSize > 0L;
  }

  boolean hasUploadDir(FTPClient client) throws IOException {
    boolean result = false;

    // Names come from the client's current directory and are compared exactly, and a null listing
    // counts as absent.
    String[] list = client.listNames();
    if (list == null) {
      return false;
    }
    for (String dir : list) {
        if (!dir.equals(data.getUploadDir())) {
          continue;
        }
        result = true;
        break;
    }
    return result;
  }

  boolean isPermissionDenied(FTPClient client) {
    // 550 is the standard FTP reply for a requested file action that was not taken.
    return client.getReplyCode() == 550;
  }

  boolean canResume(TransferStatus status) {
    return isConnected() && status == TransferStatus.WAITING;
  }
}
