/*
 * Uploads one clip's MP4 and then its XML over FTP, and records the outcome as the clip's transfer
 * status. execute drives the steps in order: the TransferPrecheck gate, a plain or explicit-secure
 * client, the upload directory, a resumed or full MP4 upload, the XML write, and a final client
 * close. cancel sets the aborted flag and abortResult and aborts under the client's lock. The
 * later steps read these to choose ABORTED, COMPLETED, WAITING or ERROR.
 */
package app.upload;

import android.util.Pair;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;

import errors.WritePermissionException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.draratro.promobile.zero.common.data.classes.ClipTransferData;

import filetransfer.TransferTask;
import filetransfer.TransferStatus;

import ftp.client.PlainSessionBuilder;
import ftp.client.SecureSessionBuilder;

public class FtpUploadTask extends TransferTask<ClipTransferData> {

	private static final logging.Logger2 LOG = logging.LoggerFactory.getLogger(FtpUploadTask.class);
	private static final Pair<String, String> EXTENSION_PAIR = new Pair<>(".MP4", ".XML");

	private FTPClient client;
	/**
	 * Only cancel(true) raises this flag. Every place that records ABORTED also clears it, so a
	 * later run starts unaborted.
	 */
	private AtomicBoolean aborted = new AtomicBoolean(false);
	/**
	 * Stays null until cancel calls abort on a connected client, and then holds the server's
	 * answer.
	 */
	private AtomicBoolean abortResult = null;
	private TransferPrecheck precheck;//全ての前提チェックはここに集約して、FtpUploadTaskはftp通信・転送処理に専念する

	public FtpUploadTask(ClipTransferData target, Callback callback) {
		super(target, callback);
	}

	/**
	 * レジュームによって必要になるmp4書き込み処理
	 *
	 * @param size レジューム開始位置
	 * @param data 対象となるクリップ転送情報
	 * @return true:成功 false:失敗
	 * @throws IOException FileNotFoundExceptionを含む
	 */
	private boolean writeMp4(long size, final ClipTransferData data) throws IOException, WritePermissionException {
		client.setRestartOffset(size);
		FileInputStream storeIn;
		boolean result = false;
		storeIn = new FileInputStream(data.getSourceFilePath().get(0));
		try {
		// skip returns fewer bytes when the local MP4 is shorter than the server copy, for example
		// size 5000 on a 3000-byte file. The offset is then cleared and the whole file is stored
		// from the start.
		if (size != storeIn.skip(size)) {
			client.setRestartOffset(0);
			writeFile(data.getDestFileName().get(0) + EXTENSION_PAIR.first, data.getSourceFilePath().get(0));
		}
		if (!aborted.get()) {
			result = client.appendFile(data.getDestFileName().get(0) + EXTENSION_PAIR.first,storeIn);
		}
		} finally {
			closeQuietly(storeIn);
		}
		return result;
	}

	private void closeQuietly(FileInputStream storeIn) {
		if (storeIn != null) {
			try {
				storeIn.close();
			} catch (IOException e) {
				LOG.warn(e.getMessage(), e);
			}
		}
	}

	private void closeClient() {
		if (client != null) {
			try {
				// This takes the same lock cancel uses around abort. disconnect has its own try,
				// so a failed logout still closes the connection.
				synchronized (client) {
					client.logout();
				}
			} catch (IOException e) {
				LOG.warn(e.getMessage(), e);
			}
			try {
				synchronized (client) {
					client.disconnect();
				}
			} catch (IOException e) {
				LOG.warn(e.getMessage(), e);
			}
		}
	}

	/**
	 * 引数の総サイズ取得
	 *
	 * @param name 総サイズを取得する対象を指定する
	 * @return
	 * @throws IOException
	 */
	private long fetchRemoteSize(String name) throws IOException {
		long size = 0;
		// getSize判定
		if (FTPReply.isPositiveCompletion(client.sendCommand("SIZE", name))) {
			LOG.debug("Size get in.");

			// getSizeに成功すると
			// [return code][空白][メッセージ]の形式でレスポンスが送られてくる
			String strSize = client.getReplyString();

			LOG.debug(name + " size result = " + strSize);

			// 空白で分割
			String result[] = strSize.split(" ");
			// 数字のみ取得
			String onlySize = result[1].replaceAll("[^0-9]", "");
			size = Long.parseLong(onlySize);// TODO long型の最大容量と合っているのか
		}
		return size;
	}

	/**
	 * 進捗Listenerのセット　<br/>
	 *
	 * @param data
	 */
	private void setProgressListener(final ClipTransferData data) {
		CopyStreamAdapter listener = new CopyStreamAdapter() {
			private long notifyTime = 0;

			@Override
			public void bytesTransferred(long totalSize, int currentSize, long filePosition) {
				// Every chunk adds to the sent size, but the callback fires only when more than
				// 1000 ms have passed since the last notice. notifyTime starts at 0, so the first
				// chunk always notifies.
				final long now = System.currentTimeMillis();
				final long interval = now - notifyTime;
				data.addSentSize(currentSize);
				if (1000 < interval) {
					notifyCallback();
					notifyTime = now;
				}
			}
		};
		this.client.setCopyStreamListener(listener);
	}

	/**
	 * ftpにアップロードメソッド<br/>
	 *
	 * @param destFile
	 * @param srcFile
	 * @return　書き込み成功時:true
	 * @throws IOException
	 */
	private boolean writeFile(String destFile, String srcFile) throws IOException, WritePermissionException {
		FileInputStream storeIn;
		boolean result = false;

		storeIn = new FileInputStream(srcFile);
		try {

		// After an abort nothing is stored and the result stays false, so the check below reads
		// the server's last reply.
		if (aborted.get() == false) {
			result = (client.storeFile(destFile, storeIn));
		}
		if (!result) {
			// A 550 reply turns a failed store into WritePermissionException, which execute
			// records as ERROR rather than WAITING.
			if (precheck.isPermissionDenied(client)) {
				throw new WritePermissionException("You do not have write permission" + destFile);
			}
		}
		} finally {
			closeQuietly(storeIn);
		}
		return result;
	}

	private boolean uploadMp4(long startSize, final ClipTransferData data) throws IOException, WritePermissionException  {

		// The transfer is not resumable when there is no positive server size, the UMID differs,
		// or the status is ERROR; in that case the MP4 is stored from scratch.
		if (!precheck.isTransferable(startSize, getData().getStatus())) {
			return writeFile(data.getDestFileName().get(0) + EXTENSION_PAIR.first, data.getSourceFilePath().get(0));
		} else {
			// A failed resume gets one full rewrite, but only when the server answered 550; any
			// other failure returns false.
			if(writeMp4(startSize, data) || (precheck.isPermissionDenied(client)&&writeFile(data.getDestFileName().get(0) + EXTENSION_PAIR.first, data.getSourceFilePath().get(0)))) {
			  return true;
      }
			return false;

		}

	}


	/**
	 * 強制的で中断を実行する。
	 *
	 * @param isExplicitTermination　実行する場合:true
	 */
	@Override
	public void cancel(boolean isExplicitTermination) {
		LOG.info("abortTask");
		try {

			// This is the only place the flag is raised, so cancel(false) leaves an earlier
			// cancel(true) in force while still aborting the transfer.
			if (aborted.get() == false) {
				aborted.set(isExplicitTermination);
			}

			if (client != null && client.isConnected()) {
				LOG.info(" abort start");
				synchronized (client) {
					boolean result = client.abort();
					abortResult = new AtomicBoolean(result);
					LOG.info(" abort result = " + result);
				}
			} else {
				LOG.info("client is not alive or not connected.");
			}
		} catch (Exception e) {
			LOG.warn(e.getMessage(), e);
		}

	}



	/**
	 * write XML<br/>
	 * 通信書き込みが完了又は、中断時処理も行う<br/>
	 *
	 * @param data
	 * @throws IOException
	 */
	private void writeXmlAndComplete(final ClipTransferData data) throws IOException, WritePermissionException  {
		// The XML uses index 1 of the name and path lists and the MP4 uses index 0. The status
		// below depends on this write and on how any abort went.
		if (!writeFile(data.getDestFileName().get(1) + EXTENSION_PAIR.second, data.getSourceFilePath().get(1))) {
			if (aborted.get()) {
				synchronized (client) {

					// The write failed during an abort: an abort the server accepted counts as
					// COMPLETED; otherwise the job is ABORTED and the abort state is cleared.
					if (abortResult != null && abortResult.get()) {
						// アボートAPI実行成功
						getData().setStatus(TransferStatus.COMPLETED);
					} else {
						//アボート失敗
						LOG.warn("ftp upload failed XML write");
						LOG.warn("is abort true > false");
						getData().setStatus(TransferStatus.ABORTED);
						abortResult = null;
						aborted.set(false);
					}
				}
			} else {
				LOG.warn("ftp upload failed XML write");
				getData().setStatus(TransferStatus.WAITING);
			}
		} else {
			if (aborted.get()) {
				synchronized (client) {
					// The write succeeded despite an abort: only a refused abort marks the job
					// ABORTED, while an accepted or never-sent abort counts as COMPLETED.
					if (abortResult != null && !abortResult.get()) {
						LOG.warn("abort metaWrite");
						getData().setStatus(TransferStatus.ABORTED);
						aborted.set(false);
					} else {
						getData().setStatus(TransferStatus.COMPLETED);
						LOG.info("abort late ftp upload complete id :" + getData().getId());
					}
				}
			} else {
				getData().setStatus(TransferStatus.COMPLETED);
				LOG.info("ftp upload complete id :" + getData().getId());
			}
		}
	}



	@Override
	public void execute() {
		LOG.info("transfer start");

		ClipTransferData data = getData();
		precheck = new TransferPrecheck(data);
		// Only a WAITING job with a live connection starts; any other job returns with its status
		// untouched.
		boolean isConnectedOrWaitig = precheck.canResume(data.getStatus());
		if (!isConnectedOrWaitig) {
			LOG.info("is not connected or job status not waiting.");
			return;
		}
		data.setStatus(TransferStatus.TRANSFERRING);
		try {
			precheck.checkFilesExist();
			if (data.isExplicitMode()) {
				client = new SecureSessionBuilder(data).createClient();
			} else {
				client = new PlainSessionBuilder(data).createClient();
			}
			if (client == null) {
				if (aborted.get()) {
					data.setStatus(TransferStatus.ABORTED);
					aborted.set(false);
				} else {
					data.setStatus(TransferStatus.ERROR);
				}
				return;
			}

				// The directory is created only when the login directory's listing lacks it. A
				// failed change into it afterwards is reported as a permission error.
				if (!precheck.hasUploadDir(client)){
			client.makeDirectory(data.getUploadDir());
		}
                if (!client.changeWorkingDirectory(data.getUploadDir())) {
                	throw new WritePermissionException("Cannot change to upload directory " + data.getUploadDir());
                }

			LOG.info("settingData.getSentSize() = " + data.getSentSize());
			// A job that has sent nothing starts from 0 without asking the server. Otherwise the
			// server's MP4 size becomes the resume point and resets the sent counter.
			long destMp4Size = (data.getSentSize() == 0) ? 0 : fetchRemoteSize(data.getDestFileName().get(0) + EXTENSION_PAIR.first);
			LOG.info("destFileSize = " + destMp4Size);

			// upload処理
			data.setSentSize(destMp4Size);
			setProgressListener(data);

			if (uploadMp4(destMp4Size, data)) {
				LOG.debug("ftp upload finished mp4 write");
			} else {
				if (aborted.get()) {
					LOG.debug("ftp upload aborted : " + data.getDestFileName().get(0));
					aborted.set(false);
					data.setStatus(TransferStatus.ABORTED);
				} else {
					LOG.debug("ftp upload failed mp4 write");
					data.setStatus(TransferStatus.WAITING);
				}
				return;
			}
			writeXmlAndComplete(data);
		} catch (FileNotFoundException | WritePermissionException e) {
			LOG.warn(e.getMessage(), e);
			data.setStatus(TransferStatus.ERROR);
		} catch (Exception e) {
			if (aborted.get()) {
				LOG.debug("aborted : " + data.getDestFileName().get(0));
				aborted.set(false);
				data.setStatus(TransferStatus.ABORTED);
			} else {
				data.setStatus(TransferStatus.WAITING);
				LOG.warn(e.getMessage(), e);
			}
		} finally {
			closeClient();
		}
	}

}
