/*
 * Runs a single background upload queue for clips. Tasks live in an insertion-ordered map keyed by
 * id, which is used for listing. A separate id list sets the order in which the worker thread runs
 * them. On creation the manager restores saved clips and the saved queue, then starts one
 * TransferThread. That thread blocks on the manager's monitor until the manager is active, the
 * streaming connection is up and the head task has an effective destination. Methods that can make
 * work available are synchronized and call notify to wake it. The worker runs each task outside
 * the lock, then notifies the listener on the main looper and persists the map and queue.
 */
package filetransfer;

import android.os.Handler;
import android.os.Looper;

import app.task.ClipFinishListener;

import app.upload.FtpUploadTask;

import app.util.SettingsUpgrader;

import appconfig.GlobalDataStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import jp.co.draratro.promobile.zero.common.data.classes.ClipTransferData;
import jp.co.draratro.promobile.zero.common.data.classes.ClipTransferSaveData;
import jp.co.draratro.promobile.zero.common.data.classes.FileTransferSaveData;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.ftp.FtpConfig;

import streaming.StreamingManager;

import logging.Logger2;
import logging.LoggerFactory;

public final class FileTransferManager implements TransferTask.Callback {
    private static final Logger2 log = LoggerFactory.getLogger(FileTransferManager.class);
    /**
     * onTransferUpdated posts listener updates through this handler, so the listener is called on
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds every known task by id, including finished ones, in insertion order, which is also the
     * order of getNotifyDataList. Putting a new value under an existing key keeps that key's
     * position.
     */
    private final Map<String, TransferTask> tasks = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Ids in run order; the worker only ever takes index 0, and an id leaves once its task is no
     * longer WAITING or is aborted or deleted.
     */
    private final List<String> taskQueue = Collections.synchronizedList(new ArrayList<>());
    /**
     * Built during class initialization, so the restore and the worker start happen when the class
     * is first used.
     */
    private final static FileTransferManager instance = new FileTransferManager();
    private ClipFinishListener listener;
    /**
     * Starts PENDING, so nothing runs until setActive(true), even with the connection up.
     */
    private State state = State.PENDING;

    private enum State {
        ACTIVE,
        PENDING
    }

    private FileTransferManager() {
        List<ClipTransferData> clipTransferDataList = new ArrayList<>();
        // Saved data is read only when getLastExecutedVersion() is at least 7; otherwise the
        // manager starts with no tasks.
        if (SettingsUpgrader.getLastExecutedVersion() >= 7) {
            ClipTransferSaveData clipTransferSaveData = (ClipTransferSaveData) GlobalDataStore.getGlobalData(Key.CLIP_TRANSFER_SAVE_DATA, null);
            // Each UPLOAD_LIST entry becomes a ClipTransferData built from its FtpConfig detail,
            // keeping id, status and sent size; these go ahead of the saved clip list.
            List<FileTransferSaveData> uploadList = (ArrayList <FileTransferSaveData>)GlobalDataStore.getGlobalData(Key.UPLOAD_LIST , new ArrayList<FileTransferSaveData>());

            if (uploadList.size() > 0 ) {
                for( FileTransferSaveData data : uploadList) {
                    FtpConfig config = (FtpConfig)data.getDetailData();
                    clipTransferDataList.add( new ClipTransferData(config.getSettings(), config.getSourceFilePaths(), config.getPath(), config.getLabel(),data.getId(), data.getStatus(),config.getSentSize()));
                }
                if (clipTransferSaveData != null) {
                    clipTransferDataList.addAll(clipTransferSaveData.getClipTransferDataList());
                    // The LinkedHashSet drops repeated ids and keeps the order of their first
                    // appearance.
                    taskQueue.addAll(new LinkedHashSet<>(clipTransferSaveData.getTaskQueue()));
                }
            } else {
                if (clipTransferSaveData!= null) {
                    taskQueue.addAll(new LinkedHashSet<>(clipTransferSaveData.getTaskQueue()));
                    clipTransferDataList = clipTransferSaveData.getClipTransferDataList();
                }
            }


            for (ClipTransferData data : clipTransferDataList) {
                if (data.getStatus() == null) {
                    // A task restored without a status becomes ABORTED, so it is listed but not
                    // queued until restartTasks.
                    data.setStatus(TransferStatus.ABORTED);
                }
                // addTask queues only WAITING entries, and skips ids already in the restored
                // queue.
                addTask(data);
            }
        }
        // The listener is cleared and the worker started only after every restored task is in the
        // map.
        detachListener();
        new TransferThread().start();
    }

    /**
     * FileTransferManager シングルトンオブジェクトの取得
     * @return FileTransferManager
     */
    public static FileTransferManager getInstance() {
        return instance;
    }

    /**
     * 転送状態を取得
     * @return アクティブ判定
     */
    public boolean isActive() {
        return State.ACTIVE == this.state && isNetworkReady();
    }

    /**
     * 送信タスクに通知用リスナーを設定
     * @param listener クリップ終了通知
     */
    public void setListener(ClipFinishListener listener) {
        this.listener = listener;
    }
    private void detachListener() { this.listener = null; }

    private boolean isNetworkReady() {
        return StreamingManager.isConnected();
    }


    public synchronized void addNewTask(FtpConfig.FtpSettings settings, List<String> sourceFilePathList , String thumbnailCacheKey,String creationDate ){
        // New uploads always start WAITING and go to the end of the queue; notify wakes the worker
        // if it is waiting.
        TransferTask task = new FtpUploadTask(new ClipTransferData(settings, sourceFilePathList,thumbnailCacheKey, creationDate, TransferStatus.WAITING ), this );
        tasks.put(task.getData().getId(), task);
        taskQueue.add(task.getData().getId());
        notify();
    }

    private synchronized void addTask(ClipTransferData data) {
        TransferTask task = new FtpUploadTask(data,  this);
        tasks.put(task.getData().getId(), task);
        // Only WAITING tasks are queued, once each; the others are kept just for listing.
        if(task.getData().getStatus()==TransferStatus.WAITING && !taskQueue.contains(task.getData().getId())) {
            taskQueue.add(task.getData().getId());
        }
        notify();
    }

    private class TransferThread extends Thread {
        private TransferTask currentTask;

        @Override
        public void run() {
            while (!isInterrupted()) {
                try {
                    // Blocks until a runnable head task exists. The manager lock is released on
                    // return, so execute runs without it, and abort or setActive can cancel the
                    // task mid-transfer.
                    currentTask = waitForTask();
                    if (currentTask != null) {
                        currentTask.execute();

                        // A task still WAITING after execute stays at the head and runs again on
                        // the next pass; any other status ends its place in the queue.
                        if (currentTask.getData().getStatus() != TransferStatus.WAITING ) {
                            log.info(" remove id : " + currentTask.getData().getId() + " status = " + currentTask.getData().getStatus());
                            taskQueue.remove(currentTask.getData().getId());
                        }

                        onTransferUpdated();

                        saveTasks();
                    }
                } catch (Exception e) {
                    // A failing run still refreshes the listener, and the loop goes on to the next
                    // waitForTask.
                    onTransferUpdated();
                    log.error(e.getMessage(), e);
                } finally {
                    currentTask = null;
                }
            }

        }
    }

    /**
     * Returns the head of the queue without removing it, only when active, known and
     * isDestinationEffectiveness() holds. Otherwise it waits, which releases the lock. A head id
     * with no task is dropped; any other head is never skipped, so later ids wait behind it.
     */
    private synchronized TransferTask waitForTask() throws InterruptedException {
        while (true) {

            TransferTask task = null;

            // When the manager is inactive or the connection is down, task stays null and the
            // thread waits, even if the queue is not empty.
            if (isActive() && !taskQueue.isEmpty()) {
                String id = taskQueue.get(0);
                task = tasks.get(id);
                log.info(" id = " + id);
                if ( task != null) {
                    log.info(" status = " + task.getData().getStatus() + ": path = " + task.getData().getSourceFilePath().get(0));
                } else {
                    taskQueue.remove(0);
                    continue;
                }
            } else if( taskQueue.isEmpty()) {
                log.info(" TaskQueue empty");
            }

            // A head whose destination is not effective also makes the thread wait; addTasksOfType
            // can rebuild such tasks and then wakes it.
            if (task != null &&  task.getData().isDestinationEffectiveness()) {
                log.debug("get upload data. " + task.getData().getId());
                return task;
            }
            log.debug("wait upload data.");
            wait();
        }
    }


    public synchronized void restartTasks(List<String> ids) {
        log.info(" restart ");
        // Only ABORTED and ERROR tasks are appended to the queue and set back to WAITING; unknown
        // ids and other statuses are ignored. A repeated id in ids is queued once, because its
        // first pass already made it WAITING.
        for (String id : ids) {
            TransferTask task = tasks.get(id);
            if (task ==null ) {
                continue;
            }
            switch (task.getData().getStatus()) {
                case ABORTED:
                case ERROR:
                    taskQueue.add(id);
                    log.info(" restart id : " + id );
                    task.getData().setStatus(TransferStatus.WAITING);
                    break;
                case WAITING:
                case TRANSFERRING:
                case COMPLETED:
                default:
                    break;
            }
        }
        notify();
    }

    public synchronized  void addTasksOfType (FtpConfig.FtpSettings ftpSettings) {
        // Rebuilds each task whose destination is not effective with the given settings. It passes
        // the old id, source paths, thumbnail key, creation date, status and sent size to the new
        // data. If that data keeps the id, put only replaces a value, which is not a structural
        // change to the LinkedHashMap, so the entrySet iteration goes on and the listing order
        // stays.
        for (Map.Entry<String, TransferTask> task : tasks.entrySet()) {
            if ( !task.getValue().getData().isDestinationEffectiveness()) {
                ClipTransferData ctd = task.getValue().getData();
                TransferTask newTask = new FtpUploadTask(new ClipTransferData(ftpSettings,ctd.getSourceFilePath(),ctd.getThumbnailCashKey(),ctd.getCreationDate(),task.getValue().getData().getId(),ctd.getStatus(),ctd.getSentSize()), this );
                tasks.put(newTask.getData().getId(), newTask);
                onTransferUpdated();
            }
        }
        notify();
    }

    /**
     * アップロードのステータス保存
     */
    public synchronized void saveTasks( ) {

        ClipTransferSaveData data = new ClipTransferSaveData();
        ArrayList<ClipTransferData> uploadList = new ArrayList<>();
        // The save loop iterates this copy of the map entries; it holds the same task objects.
        Map<String, TransferTask> tasksCopy = Collections.synchronizedMap(new LinkedHashMap<>());
        for (Map.Entry<String, TransferTask> entry: tasks.entrySet()) {
            tasksCopy.put(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<String, TransferTask> task : tasksCopy.entrySet()) {
            TransferStatus status = task.getValue().getData().getStatus();

            //　アップロード中のものは待機に戻す
           if ( TransferStatus.TRANSFERRING.equals(status)) {
                    status = TransferStatus.WAITING;
           }
            // The adjusted status is passed into the saved copy; the live task's status is not set
            // here.
            uploadList.add(new ClipTransferData(task.getValue(), status));
        }

        data.setClipTransferDataList(uploadList);
        // The queue is saved with the list. A TRANSFERRING task is saved as WAITING and is still
        // in the queue, so on restore it stays queued once.
        data.setTaskQueue(taskQueue);
        GlobalDataStore.putGlobalData(Key.CLIP_TRANSFER_SAVE_DATA, data);

    }

    /**
     * 転送の開始・停止を切り替える
     * @param state 開始するならtrue
     */
    public synchronized void setActive(boolean state) {
        // Non-short-circuit &; the only early return is for activating while already ACTIVE, which
        // still wakes the queue: the connection it also waits for may have come back.
        if (this.state == State.ACTIVE & state) {
            notify();
            return;
        }
        if (state) {
            this.state = State.ACTIVE;
            notify();
        } else {
            // Deactivating only calls cancel(false) on TRANSFERRING tasks without changing their
            // status; their status after execute decides whether they stay queued.
            this.state = State.PENDING;

            for ( Map.Entry <String, TransferTask> task : tasks.entrySet()) {
                if ( TransferStatus.TRANSFERRING == task.getValue().getData().getStatus()) {
                    task.getValue().cancel(false);
                }
            }
        }
        // The requested flag is persisted under UPLOAD_STATUS, except on the early return above.
        GlobalDataStore.putGlobalData(Key.UPLOAD_STATUS,state);
    }

    /**
     * 転送中のタスクの停止
     */
    private synchronized void abort(String id) {
        TransferTask task = tasks.get(id);

        if (task == null) {
            return;
        }
        switch (task.getData().getStatus()) {
            case TRANSFERRING:
                // ABORTED is set before cancel(true), so when execute returns the worker sees a
                // status other than WAITING; the id is also dequeued here at once.
                task.getData().setStatus(TransferStatus.ABORTED);
                task.cancel(true);
                log.info("TRANSFERRING abort id : " + id );
                taskQueue.remove(id);
                break;
            case WAITING:
                task.getData().setStatus(TransferStatus.ABORTED);
                log.info("WAITING abort id : " + id);
                taskQueue.remove(id);

                break;
            // Finished, aborted or failed tasks are left as they are.
            case ABORTED:
            case COMPLETED:
            case ERROR:
            default:
                break;
        }
    }
    /**
     * The whole list is handled under one lock, so the worker cannot take a task from waitForTask
     * between two aborts.
     */
    public synchronized void abortTasks(List<String> ids) {
        for (String id : ids) {
            abort(id);
        }
    }

   /**
     * リスト削除
     * @param ids 対象ID
     */
   public synchronized void deleteTasks(List<String> ids) {
        for (String id : ids) {
            remove2(id);
        }
    }
    private synchronized void remove2(String id){
       log.info("FileTransferManager delete id= " + id);
       TransferTask task = tasks.get(id);
       if ( task != null) {
           // Aborting first cancels a running transfer or dequeues a waiting one before the task
           // leaves the map; unknown ids do nothing.
           abort(task.getData().getId());
           tasks.remove(id);
           taskQueue.remove(id);
       }
    }
    /**
     * タスク一覧の完了済みを削除
     */
    public synchronized void removeCompleted() {
        // Keys are collected first and deleted afterwards, because removing from tasks while
        // iterating its entrySet would throw ConcurrentModificationException.
        List<String> completedTaskList = new ArrayList<>();
        for ( Map.Entry<String, TransferTask> task : tasks.entrySet()) {
            if (task.getValue().getData().getStatus().equals(TransferStatus.COMPLETED)) {
                completedTaskList.add(task.getKey());
            }
        }
        deleteTasks(completedTaskList);
    }

    @Override
    public synchronized void onTransferUpdated() {
        if (listener != null) {
            // The list is built now, under the lock, and handed to the main thread, so the
            // listener gets a snapshot of this moment.
            mainHandler.post(new NotifyRunnable(getNotifyDataList()));
        }
    }

    private class NotifyRunnable implements Runnable {

        private List<TransferNotifyData> notifyList;

        NotifyRunnable(List<TransferNotifyData> notifyList) {
            this.notifyList = notifyList;
        }

        @Override
        public void run() {
            // The listener is checked again on the main thread, since detachListener or
            // setListener(null) may have cleared it after posting.
            if (listener != null) {
                listener.onTransferListUpdated(notifyList);
            }
        }
    }

    public synchronized List<TransferNotifyData> getNotifyDataList() {
        // One entry per task in map order; only the first destination file name is passed on.
        List<TransferNotifyData> notifyList = new ArrayList<>();
        for ( Map.Entry<String, TransferTask> task : tasks.entrySet()) {
            notifyList.add(new TransferNotifyData(task.getValue().getData().getId(),
                    task.getValue().getData().getDestFileName().get(0),
                    task.getValue().getData().getSourceFilePath(),
                    task.getValue().getData().getStatus(),
                    task.getValue().getData().getTotalSize(),
                    task.getValue().getData().getSentSize(),
                    task.getValue().getData().getDispName(),
                    task.getValue().getData().getThumbnailCashKey()));
        }
        return notifyList;
    }

    /**
     * Counts WAITING, TRANSFERRING and ERROR tasks plus clipCount; COMPLETED and ABORTED tasks do
     * not count. For example, 97 counted tasks with clipCount 3 make 100 and return false, while
     * clipCount 2 makes 99 and returns true.
     */
    public boolean hasRoomFor(int clipCount){

        // 追加分を含めてｱｯﾌﾟﾛｰﾄﾞ予定が100件未満か判定
        int transferCount = 0;

        transferCount += clipCount;

        for ( Map.Entry<String, TransferTask> task : tasks.entrySet()) {
            if (   task.getValue().getData().getStatus() == TransferStatus.WAITING
                    || task.getValue().getData().getStatus() == TransferStatus.TRANSFERRING
                    || task.getValue().getData().getStatus() == TransferStatus.ERROR ) {
                transferCount += 1;
            }
        }
        return ( transferCount < 100);
    }

    /**
     * Ids in idList that are already counted tasks are not counted twice. With 96 counted tasks, 2
     * of them in a 3-id idList, the total is 3 + 94 = 97, so it returns true.
     */
    public boolean hasRoomFor(List<String> idList){

        // 追加分を含めてｱｯﾌﾟﾛｰﾄﾞ予定が100件未満か判定
        int transferCount = idList.size();
        for ( Map.Entry<String, TransferTask> task : tasks.entrySet()) {
            if (   task.getValue().getData().getStatus() == TransferStatus.WAITING
                    || task.getValue().getData().getStatus() == TransferStatus.TRANSFERRING
                    || task.getValue().getData().getStatus() == TransferStatus.ERROR ) {
                if ( !idList.contains(task.getKey())) {
                    transferCount += 1;
                }
            }
        }
        return ( transferCount < 100);
    }

}
