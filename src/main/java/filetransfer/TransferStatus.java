package filetransfer;

/**
 * Only WAITING tasks are queued; TRANSFERRING is saved as WAITING.
 */
public enum TransferStatus {
    /**タスクの状態 待機中*/
    WAITING,
    /**タスクの状態 転送中*/
    TRANSFERRING,
    /**タスクの状態 完了*/
    COMPLETED,
    /**タスクの状態 中止*/
    ABORTED,
    /** 送信失敗*/
    ERROR
}
