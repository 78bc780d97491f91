/*
 * Shows the list of file-transfer jobs and lets the user select jobs to delete, restart or abort.
 * The selection is a map of job statuses kept in jobAdapter, and every change to it ends in
 * updateHeader(count), which switches the header between title mode and selection mode. Header
 * buttons and context-menu items hand the selected or completed jobs to tasks and then clear the
 * selection. The list is loaded through LoadListTask when the fragment starts or resumes, and
 * onTransferListUpdated replaces its items. The selection is kept across recreation in
 * GlobalDataStore: onSaveInstanceState stores it and onViewCreated restores it.
 */
package jp.co.draratro.promobile.zero.fragment.joblist;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.task.CacheRefreshTask;
import app.task.CheckAndRemoveTask;
import app.task.FtpConnectTask;
import app.task.LoadListTask;
import app.task.TaskResult;
import app.task.UploadDeleteTask;

import app.dialog2.BaseDialog;
import app.dialog2.EmptyLifecycleListener;

import app.joblist.JobListAdapter;

import app.util.MarginUtils;

import appconfig.GlobalDataStore;

import butterknife.BindView;

import contextmenu.ContextMenu;

import filetransfer.TransferNotifyData;
import filetransfer.TransferStatus;

import java.util.LinkedHashMap;
import java.util.List;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.fragment.BaseFragment;
import jp.co.draratro.promobile.zero.common.ui.header.HeaderViewController;

public class JobListFragment extends BaseFragment
                             implements HeaderViewController.HeaderClickListener, ContextMenu.ItemListener {

    private static final logging.Logger2 logger = logging.LoggerFactory.getLogger(JobListFragment.class);

    /**
     * Set by JobListFragment_ViewBinding and null before binding, which is why onResume checks it
     * before reloading.
     */
    @BindView(R.id.joblist_listview) ListView mJobListView;

    /**
     * Null until onViewCreated builds it; it holds both the job rows and the selection map that
     * the header, menu and tasks read.
     */
    private JobListAdapter jobAdapter;

    @Override
    protected FragmentOption[] getRequiredOptions() {
        return new FragmentOption[]{FragmentOption.CONTENTS_WITH_CONNECT, FragmentOption.OPTION_HEADER};
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_job_list;
    }

    /**
     * The first back press only closes an open context menu and consumes the event; back
     * navigation is allowed only when the menu is already closed.
     */
    @Override
    public boolean isBackAllowed() {
        if (getContextMenu().isOpen()) {
            getContextMenu().close();
            return false;
        }
        return true;
    }

    @Override
    public void onHeaderButtonClick(String name) {
        switch (name) {
            case "delete": {
                // The delete task, the clearing and the header reset run in the dialog's onClosed
                // callback, not when the button is pressed.
                getStreamingSession().getNotifyDialog()
                        .setIcon(R.drawable.ic_img_confirmation_dialog)
                        .setMessage(R.string.question_delete)
                        .setDefaultCancel()
                        .setLifecycleListener(new EmptyLifecycleListener() {
                            @Override
                            public void onClosed(BaseDialog dialog) {
                                // The task receives the selection before clearStatuses empties it,
                                // so these two steps must stay in this order.
                                createTask(UploadDeleteTask.class)
                                        .execute(jobAdapter.getStatuses());
                                jobAdapter.clearStatuses();
                                updateHeader(0);
                            }
                        })
                        .show();

                break;
            }
            case "restart": {
                // The task's result is cast to boolean and read right away: true clears the
                // selection and runs FtpConnectTask with the FTP settings, false keeps the
                // selection and shows an error dialog.
                boolean result = (boolean)createTask(CheckAndRemoveTask.class).executeSync(jobAdapter.getStatuses()).getResult();

                if (result) {
                    jobAdapter.clearStatuses();
                    createTask(FtpConnectTask.class).executeSync(getFtpSetting());
                    updateHeader(0);
                }
                else {
                    getStreamingSession().getNotifyDialog()
                            .setIcon(R.drawable.ic_img_error_dialog)
                            .setMessage(R.string.error_failed_to_start_jobs_for_full)
                            .show();
                }
                break;
            }
            case "exit": {
                // Exit only leaves selection mode; no task runs.
                jobAdapter.clearStatuses();
                updateHeader(0);
                break;
            }
            case "context menu": {
                getContextMenu().open();
                break;
            }
        }
    }

    @Override
    public boolean isContextMenuItemEnabled(String name) {
        switch (name) {
            case "abort": {
                // Abort is enabled by active jobs in the adapter, not by the size of the
                // selection.
                return jobAdapter.hasActiveJobs();
            }
            case "delete completed": {
                return jobAdapter.getJobIdsByStatus(TransferStatus.COMPLETED).size() > 0;
            }
            case "select all": {
                // Stays enabled until every row is selected: with 3 of 5 rows selected it is
                // enabled, with 5 of 5 it is not.
                return !(jobAdapter.getStatuses().size() == jobAdapter.getItemCount());
            }
            case "deselect all": {
                return jobAdapter.getStatuses().size() > 0;
            }
        }
        // Unknown item names are reported as disabled.
        return false;
    }

    @Override
    public void onContextMenuItemClick(String name) {
        switch (name) {
            case "select all": {
                jobAdapter.syncStatuses();
                // The header count is read after syncStatuses, so it shows the selection size the
                // adapter now holds.
                updateHeader(jobAdapter.getStatuses().size());
                break;
            }
            case "deselect all": {
                jobAdapter.clearStatuses();
                updateHeader(0);
                break;
            }
            case "delete completed": {
                getStreamingSession().getNotifyDialog()
                        .setIcon(R.drawable.ic_img_confirmation_dialog)
                        .setMessage(R.string.question_delete)
                        .setDefaultCancel()
                        .setLifecycleListener(new EmptyLifecycleListener() {
                            @Override
                            public void onClosed(BaseDialog dialog) {
                                // Completed job ids are looked up when the dialog closes, not when
                                // the menu item was tapped.
                                createTask(UploadDeleteTask.class)
                                        .execute(jobAdapter.getJobIdsByStatus(TransferStatus.COMPLETED));
                                jobAdapter.clearStatuses();
                                updateHeader(0);
                            }
                        })
                        .show();

                break;
            }
            case "abort": {
                // The selected statuses go to CacheRefreshTask before the selection is cleared.
                createTask(CacheRefreshTask.class).execute(jobAdapter.getStatuses());
                jobAdapter.clearStatuses();
                updateHeader(0);
            }
            break;
        }
    }

    @Override
    public void onTransferListUpdated(List<TransferNotifyData> statuslist) {
        logger.debug("onFileUploadStatusChanged. " + statuslist.size());
        // The adapter is created in onViewCreated, so status updates that arrive earlier are dropped.
        if (jobAdapter != null) {
            jobAdapter.updateItems(statuslist);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // On a normal start both onStart and onResume run, so the list is loaded in each of them.
        reloadJobs();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing the menu on pause keeps it from still being open when the fragment returns.
        if (getContextMenu() != null) {
            getContextMenu().close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mJobListView != null) {
            reloadJobs();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These button names must match the cases in onHeaderButtonClick and the names passed to
        // setButtonVisible in updateHeader.
        getHeaderViewController().setHeaderClickListener(this);
        getHeaderViewController().addLeftButton("exit", R.drawable.selector_img_exit, false);
        getHeaderViewController().addRightButton("context menu", R.drawable.selector_img_context, true);
        getHeaderViewController().addRightButton("delete", R.drawable.selector_icon_delete, false);
        getHeaderViewController().addRightButton("restart", R.drawable.selector_icon_transfer, false);

        // Row check changes reach onCountChanged, which keeps the header in step with the
        // selection count.
        jobAdapter = new JobListAdapter(requireContext()) {
            @Override
            protected void onCountChanged(int selectCount) {
                logger.info("selectChange " + selectCount);
                updateHeader(selectCount);
            }
        };
        // Starts with the footer margin that updateHeader also applies when nothing is selected.
        MarginUtils.applyFooterMargin(mJobListView);
        mJobListView.setAdapter(jobAdapter);

        // The item names must match the cases in isContextMenuItemEnabled and
        // onContextMenuItemClick.
        getContextMenu().setItemListener(this);
        getContextMenu().addItem("abort", getString(R.string.abort));
        getContextMenu().addItem("delete completed", getString(R.string.delete_completed));
        getContextMenu().addDivider();
        getContextMenu().addItem("select all", getString(R.string.select_all));
        getContextMenu().addItem("deselect all", getString(R.string.deselect_all));

        // Restores the selection only when the fragment is recreated. It is removed from the store
        // afterwards so a later fresh start does not pick it up, and an empty map is the default.
        if (savedInstanceState != null) {
            Key key = Key.SAVED_INSTANCE_JOB_LIST_SELECT_DATA;
            if (GlobalDataStore.hasData(key)) {
                LinkedHashMap<String, TransferStatus> d = GlobalDataStore.getGlobalData(key, new LinkedHashMap<>());
                jobAdapter.putStatuses(d);
                GlobalDataStore.removeGlobalData(key);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        logger.info("onSaveInstanceState");
        // A copy of the selection goes into GlobalDataStore instead of the Bundle and is read back
        // in onViewCreated.
        GlobalDataStore.putGlobalData(Key.SAVED_INSTANCE_JOB_LIST_SELECT_DATA, jobAdapter.getStatusesCopy());
        super.onSaveInstanceState(outState);
    }

    @Override
    public String getTitle() {
        return getString(R.string.joblist);
    }

    private void reloadJobs() {
        // Reads the task's result right away, replaces the adapter's items, then recounts the
        // header from the selection the adapter still holds.
        TaskResult<List<TransferNotifyData>> result = createTask(LoadListTask.class).executeSyncNoArg();
        List<TransferNotifyData> items = result.getResult();
        jobAdapter.setItems(items);
        updateHeader(jobAdapter.getStatuses().size());
    }

    // Switches the header between the plain title and the selection mode for the given number of selected jobs.
    private void updateHeader(int count) {
        setHeaderConnecting(false);
        if (0 < count) {
            MarginUtils.resetBottomMargin(mJobListView);
            getHeaderViewController().setTitleCentered(false);
            // A count of 1 uses the singular string and larger counts use the plural; the count is
            // passed as text, so 3 becomes "3".
            setHeaderTitle(count <= 1 ? getString(R.string.item, count + "") : getString(R.string.items, count + ""));
        }
        else {
            MarginUtils.applyFooterMargin(mJobListView);
            getHeaderViewController().setTitleCentered(true);
            setHeaderTitle(getTitle());
        }
        // Reports the activity as visible only when no job is selected.
        notifyActivityVisible(count == 0);
        getHeaderViewController().setButtonVisible("exit", count > 0);
        getHeaderViewController().setButtonVisible("restart", count > 0);
        getHeaderViewController().setButtonVisible("delete", count > 0);
        // The context menu button stays visible in both modes, unlike exit, restart and delete.
        getHeaderViewController().setButtonVisible("context menu", true);
        getHeaderViewController().setMoveToCameraVisible(count == 0);
        getHeaderViewController().setHeaderBackground((count > 0) ? R.color.zero_color_selected : R.color.zero_color_header_background);
    }
}
