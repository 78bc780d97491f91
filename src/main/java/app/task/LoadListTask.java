/*
 * Reads the transfer notification list from FileTransferManager in the background. onResult then
 * posts it to the handler from getMainHandler, so the listener's onClipsListed receives it on that
 * handler's thread.
 */
package app.task;

import filetransfer.FileTransferManager;
import filetransfer.TransferNotifyData;

import java.util.List;

import logging.Logger;
import logging.LoggerFactory;

public class LoadListTask
    extends BaseTask<Void, List<TransferNotifyData>>
{

    private static final Logger log = LoggerFactory.getLogger(LoadListTask.class);

    @Override
    protected void onResult(TaskResult<List<TransferNotifyData>> result) {
        List<TransferNotifyData> list = result.getResult();
        // The list is captured in a local first, so the posted lambda delivers exactly the list
        // this result carried.
        getMainHandler().post( () -> showList(list));
    }


    @Override
    protected void onCancelled(TaskResult<List<TransferNotifyData>> result) {

    }

    private void showList(List<TransferNotifyData> list) {
        getListener().onClipsListed(list);
    }

    @Override
    protected List<TransferNotifyData> runInBackground(Void param) {
        return FileTransferManager.getInstance().getNotifyDataList();
    }
}
