/*
 * Shows the clip directory as a grid or a list, lets the user select clips, and deletes, uploads
 * or re-sorts them from header buttons and a context menu. One field, activeTask, holds the
 * running refresh, delete or upload task; each start path checks it first and each completion
 * callback clears it. Refreshed data reaches the view by one route: onClipDirSaved publishes it
 * under CLIP_DIR_DATA, the store listener registered in onStart calls restoreDirData, and that
 * calls applyDirData and then showDirData. Both adapters receive the same ClipDirData, and their
 * selection callbacks drive the header through updateSelectionUi.
 */
package jp.co.draratro.promobile.zero.fragment.browser;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import adapter.ClipAdapter;
import adapter.ClipGridAdapter;
import adapter.ClipListAdapter;

import app.dialog2.BaseDialog;
import app.dialog2.EmptyLifecycleListener;
import app.dialog2.NotifyDialog;
import app.dialog2.ProgressBarDialog;
import app.dialog2.ProgressStackDialog;

import app.model2.SizeInfo;

import app.task.BaseTaskContract;
import app.task.ClipDirRefreshTask;
import app.task.DeleteClipFilesTask;
import app.task.FtpUploadTask;

import app.util.MarginUtils;

import appconfig.AppScreen;
import appconfig.GlobalDataStore;

import contextmenu.ContextMenu;

import butterknife.BindView;
import butterknife.OnItemClick;

import logging.Logger2;
import logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.draratro.promobile.streamingsdk.StmtFtpSetting;
import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.ClipDirData;
import jp.co.draratro.promobile.zero.common.data.classes.ClipFileData;
import jp.co.draratro.promobile.zero.common.data.classes.ClipSortData;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.fragment.BaseFragment;
import jp.co.draratro.promobile.zero.common.ui.header.HeaderViewController;

public class BrowserFragment extends BaseFragment
        implements HeaderViewController.HeaderClickListener,
        GlobalDataStore.DataChangeListener,
        ContextMenu.ItemListener {

    private static final Logger2 LOG = LoggerFactory.getLogger(BrowserFragment.class);
    @BindView(R.id.listview_movie_files)
    ListView mFileList;
    @BindView(R.id.gridview_movie_files)
    GridView mFileGrid;
    private ClipGridAdapter gridAdapter;
    private ClipListAdapter listAdapter;
    /**
     * The data currently shown. After the first load it is replaced by a createCopy of each new
     * data set, with the earlier selections carried over.
     */
    private ClipDirData dirData;
    /**
     * Latest data read from CLIP_DIR_DATA by restoreDirData. The sort dialog starts from this
     * rather than from dirData.
     */
    private ClipDirData restoredDirData;
    /**
     * The single running task, or null when idle. startDelete, startUpload, showDeleteConfirm and
     * loadOrResumeClipList use it as a guard, and completion paths must reset it to null or later
     * refreshes only wait on the old task.
     */
    private BaseTaskContract activeTask;
    private ProgressStackDialog progressDialog;
    private ProgressBarDialog progressBarDialog;
    private NotifyDialog errorDialog;

    /**
     * Thumbnail of the last clicked item, set in onFileClick. openPlayer reads its transition
     * name, so it must be set before a clip is played.
     */
    private View transitionView = null;
    /**
     * Turned off by each file click and turned back on only by notify event 100, so at most one
     * click is handled per round trip.
     */
    private boolean clickEnabled = true;
    /**
     * Set from event 100. applyDirData uses it once to scroll back to pendingClipData when sorting
     * by memo order.
     */
    private boolean changeMemoExists = false;
    /**
     * Last clip sent to the player. It is kept in the saved instance state so memo-order focusing
     * still works after the fragment is recreated.
     */
    private ClipFileData pendingClipData = null;

    @Override
    public void onNotifyRequest(int eventId, Intent param) {
        super.onNotifyRequest(eventId, param);
        switch (eventId) {
            case 100:
                clickEnabled = true;
                changeMemoExists = param.getBooleanExtra("change memo exists", false);
                break;
            default:
        }
    }

    /**
     * Nulls the field after dismissing, so repeated calls do nothing and the next progress bar is
     * built fresh.
     */
    private void dismissProgressBarDialog() {
        if (progressBarDialog != null) {
            progressBarDialog.dismiss();
            LOG.info(" dismissProgressBarDialog ");
            progressBarDialog = null;
        }
    }

    /**
     * Same pattern as the progress bar: after this call, showProgressDialog will create a new
     * dialog.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            LOG.info(" dismissProgressDialog ");
            progressDialog = null;
        }
    }

    /**
     * Does nothing while any task is running. The selected clips always come from the grid
     * adapter, and the outcome arrives through onProgressUpdated and the two DeleteResult
     * callbacks.
     */
    private void startDelete() {
        if (activeTask == null) {
            activeTask = createTask(DeleteClipFilesTask.class);
            List<ClipFileData> items = gridAdapter.getSelectedClips();
            activeTask.execute(items);
        }
    }

    /**
     * Acts only once onProgressUpdated has created the progress bar, which means the item count was
     * above zero.
     */
    private void cancelDelete() {
        if ((activeTask != null) && (progressBarDialog != null)) {
            activeTask.cancel();
            // Clearing the task lets the next loadOrResumeClipList, called from onResume, start a
            // fresh refresh instead of waiting on the cancelled delete.
            activeTask = null;
            dismissProgressBarDialog();
        }
    }

    @Override
    public void onProgressUpdated(int itemCount) {
        if (itemCount > 0) {
            progressBarDialog = (ProgressBarDialog) getStreamingSession()
                    .createProgressBarDialog()
                    .setMessage(R.string.info_deleting)
                    .setProgressMax(itemCount)
                    .setLifecycleListener(new EmptyLifecycleListener() {
                        @Override
                        public void onOpened(BaseDialog dialog) {
                            if (activeTask != null) {
                                activeTask.cancel();
                            }
                        }
                    });
            ((DeleteClipFilesTask) activeTask).setListener(progressBarDialog);
            progressBarDialog.show();
        }
    }

    @Override
    public void onItemChanged(DeleteClipFilesTask.DeleteResult result) {
        final ClipFileData[] deleteFailedItems = result.getDeletedFiles();
        int failedItemCount = deleteFailedItems.length;
        if (failedItemCount > 0) {
            errorDialog = (NotifyDialog) getStreamingSession().getNotifyDialog()
                    .setIcon(R.drawable.ic_img_error_dialog)
                    .setFormattedMessage(R.string.error_failed_to_delete_item, deleteFailedItems[0].getClipName())
                    .setLifecycleListener(new EmptyLifecycleListener() {
                        @Override
                        public void onClosing(BaseDialog dialog) {
                            errorDialog.dismiss();
                            errorDialog = null;
                            restoreDirData();
                        }

                        @Override
                        public void onClosed(BaseDialog dialog) {
                            // onClosed repeats the cleanup only while errorDialog is still set.
                            // After onClosing has run, the second callback neither dismisses again
                            // nor calls restoreDirData twice.
                            if (errorDialog != null) {
                                errorDialog.dismiss();
                                errorDialog = null;
                                restoreDirData();
                            }
                        }
                    });
            errorDialog.show();
        }
        // The task must be cleared before loadOrResumeClipList. Otherwise that method would take
        // its waiting branch on the finished delete instead of starting a refresh.
        dismissProgressBarDialog();
        activeTask = null;
        loadOrResumeClipList();
    }

    @Override
    public void onSettingChanged(DeleteClipFilesTask.DeleteResult result) {
        super.onSettingChanged(result);
        final ClipFileData[] deleteFailedItems = result.getDeletedFiles();
        LOG.info("onFileDeleteCanceled " + activeTask);

        int failedItemCount = deleteFailedItems.length;
        if (failedItemCount > 0) {
            errorDialog = (NotifyDialog) getStreamingSession().getNotifyDialog()
                    .setIcon(R.drawable.ic_img_error_dialog)
                    .setFormattedMessage(R.string.error_failed_to_delete_item, deleteFailedItems[0].getClipName())
                    .setLifecycleListener(new EmptyLifecycleListener() {
                        @Override
                        public void onClosing(BaseDialog dialog) {
                            errorDialog.dismiss();
                            errorDialog = null;
                        }

                        @Override
                        public void onClosed(BaseDialog dialog) {
                            errorDialog.dismiss();
                            errorDialog = null;
                        }
                    });
            errorDialog.show();
        }
        if (progressBarDialog != null) {
            progressBarDialog.dismiss();
        }
        // Cleared first for the same reason as in onItemChanged, so the refresh below actually
        // starts.
        activeTask = null;
        loadOrResumeClipList();
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelDelete();
        if (getContextMenu() != null) {
            getContextMenu().close();
        }
        dismissProgressDialog();
    }

    public View getTransitionView() {
        return transitionView;
    }

    private void openPlayer(ClipFileData clipData) {
        // Packs the clip and the clicked thumbnail's transition name into the player intent under
        // "fragment params". It only works when the parent fragment is a BaseFragment; otherwise
        // it just logs.
        Intent playerIntent = new Intent();
        playerIntent.putExtra("current contents", AppScreen.PLAYER.toString());
        HashMap<String, Object> params = new HashMap<>();
        FragmentParam clipDataParam = new FragmentParam("clip data", clipData);
        params.put(clipDataParam.getKey(), clipDataParam.getValue());
        FragmentParam transitionNameParam = new FragmentParam("TRANSITION_NAME", transitionView.getTransitionName());
        params.put(transitionNameParam.getKey(), transitionNameParam.getValue());
        playerIntent.putExtra("fragment params", params);

        // Recorded before navigating so that it is included in onSaveInstanceState and in the
        // memo-order focus in applyDirData.
        pendingClipData = clipData;
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof BaseFragment) {
            ((BaseFragment) parentFragment).onNotifyRequest(1000, playerIntent);
        } else {
            LOG.error("ParentFragment not inheriting from BaseFragment.");
        }
    }

    /**
     * Switches the header between selection mode and browse mode. For example, 1 selected shows
     * the R.string.item title with "1", 3 selected uses R.string.items with "3", and 0 restores
     * the centred page title and the footer margins.
     */
    private void updateSelectionUi(int selectedCount) {
        LOG.info(" selectNum = " + selectedCount);
        setHeaderConnecting(false);

        if (selectedCount > 0) {
            MarginUtils.resetBottomMargin(mFileList);
            MarginUtils.resetBottomMargin(mFileGrid);

            getHeaderViewController().setTitleCentered(false);
            if (selectedCount <= 1) {
                setHeaderTitle(getString(R.string.item, selectedCount + ""));
            } else {
                setHeaderTitle(getString(R.string.items, selectedCount + ""));
            }
        } else {
            MarginUtils.applyFooterMargin(mFileList);
            MarginUtils.applyFooterMargin(mFileGrid);

            getHeaderViewController().setTitleCentered(true);
            setHeaderTitle(getTitle());
        }

        // The activity is told it is visible only when nothing is selected.
        notifyActivityVisible(selectedCount == 0);
        getHeaderViewController().setButtonVisible("exit", selectedCount > 0);
        getHeaderViewController().setButtonVisible("delete", selectedCount > 0);
        getHeaderViewController().setButtonVisible("upload", selectedCount > 0);
        getHeaderViewController().setButtonVisible("context menu", true);
        // The grid and list toggles appear only with no selection, and each only while its own
        // view is visible.
        getHeaderViewController().setButtonVisible("grid", (selectedCount <= 0) && (mFileGrid.getVisibility() == View.VISIBLE));
        getHeaderViewController().setButtonVisible("list", (selectedCount <= 0) && (mFileList.getVisibility() == View.VISIBLE));
        getHeaderViewController().setMoveToCameraVisible(selectedCount <= 0);
        getHeaderViewController().setHeaderBackground(selectedCount > 0 ? R.color.zero_color_selected : R.color.zero_color_header_background);
    }

    private void setViewMode(boolean showGrid, boolean showList) {
        // The hidden view is set INVISIBLE rather than GONE. The choice is stored under
        // BROWSER_GRID, which showDirData reads on every redraw.
        mFileGrid.setVisibility(showGrid ? View.VISIBLE : View.INVISIBLE);
        mFileList.setVisibility(showList ? View.VISIBLE : View.INVISIBLE);
        getHeaderViewController().setButtonVisible("grid", showGrid);
        getHeaderViewController().setButtonVisible("list", showList);

        GlobalDataStore.putGlobalData(Key.BROWSER_GRID, showGrid);
    }

    private void setAllSelected(boolean select) {
        setAdapterSelected(select, mFileGrid, gridAdapter);
        setAdapterSelected(select, mFileList, listAdapter);
    }

    /**
     * Changes only the adapter whose view is visible, so the hidden adapter keeps its state. Any
     * exception is logged and swallowed.
     */
    private void setAdapterSelected(boolean select, View visibleList, ClipAdapter adapter) {
        if (visibleList.getVisibility() != View.VISIBLE) return;

        try {
            if (select) {
                adapter.selectAll();
            } else {
                adapter.deselectAll();
            }
            adapter.refreshSelection();
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            LOG.logThrowable(e.getMessage(), e);
        }
    }

    private void showDeleteConfirm() {
        // Asks only when no task is running. The delete itself is started from the dialog's
        // onClosed callback.
        if (activeTask == null) {
            getStreamingSession().getNotifyDialog()
                    .setIcon(R.drawable.ic_img_confirmation_dialog)
                    .setMessage(R.string.question_delete)
                    .setDefaultCancel()
                    .setLifecycleListener(new EmptyLifecycleListener() {
                        @Override
                        public void onClosed(BaseDialog dialog) {
                            BrowserFragment.this.startDelete();
                        }
                    })
                    .show();
        }
    }

    private void showProgressDialog() {
        // Reuses an existing dialog, so repeated calls from onStopped and loadOrResumeClipList
        // never stack dialogs.
        if (progressDialog == null) {
            progressDialog = getStreamingSession().showProgress("Browser Progress Dialog");
            progressDialog.show();
            LOG.info(" showProgressDialog ");
        }
    }

    private void showSortDialog() {
        getStreamingSession().createSortDialog(requireContext())
                .setLifecycleListener(new EmptyLifecycleListener() {
                    @Override
                    public void onClosed(BaseDialog dialog) {
                        // Sorts a copy of restoredDirData, so restoreDirData must have run before
                        // the menu is used. The result goes through applyDirData, which keeps the
                        // current selections.
                        ClipDirData dirData = restoredDirData.createCopy();
                        dirData.sort();
                        BrowserFragment.this.applyDirData(dirData);
                    }
                })
                .show();
    }

    private void showDirData(ClipDirData dirData) {
        // Both adapters get the same data. The view mode is read back from BROWSER_GRID and
        // defaults to grid, and the header is set from the selection count stored in the data.
        setHeaderShown(true);
        gridAdapter.setDirData(dirData);
        listAdapter.setDirData(dirData);
        gridAdapter.refreshSelection();
        listAdapter.refreshSelection();

        if (GlobalDataStore.getBoolean(Key.BROWSER_GRID, true)) {
            setViewMode(true, false);
        } else {
            setViewMode(false, true);
        }

        int selectedCount = dirData.getSelectedItems().size();
        updateSelectionUi(selectedCount);
    }

    private void startUpload() {
        // Runs synchronously through executeSync. An empty selection returns before any task is
        // created.
        if (activeTask != null) return;

        List<ClipFileData> selectedItems = gridAdapter.getSelectedClips();
        LOG.debug("Selected Items. = " + selectedItems.size());
        if (selectedItems.isEmpty()) return;

        activeTask = createTask(FtpUploadTask.class);
        StmtFtpSetting ftpSetting = getFtpSetting();
        Pair<List<ClipFileData>, StmtFtpSetting> params = new Pair<>(selectedItems, ftpSetting);
        // The result is cast to boolean. True adds the clips to the job list and clears the
        // selection; false shows the job-list-full error. The task is cleared in both cases.
        boolean result = (boolean) activeTask.executeSync(params).getResult();
        if (result) {
            showSnackbar(getString(R.string.info_added_to_joblist), Gravity.CENTER);
            setAllSelected(false);
        } else {
            getStreamingSession().getNotifyDialog()
                    .setIcon(R.drawable.ic_img_error_dialog)
                    .setMessage(R.string.error_failed_to_add_jobs_for_full)
                    .show();
            LOG.warn("notifyHeaderEvent : Upload failed.");
        }
        activeTask = null;
    }

    @Override
    protected FragmentOption[] getRequiredOptions() {
        return new FragmentOption[]{FragmentOption.CONTENTS_WITH_CONNECT, FragmentOption.OPTION_HEADER};
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_browser;
    }

    /**
     * With stored data, sorts a copy and applies it, first restoring the scroll position from the
     * SizeInfo parameter. Without stored data, it redraws the current dirData.
     */
    private void restoreDirData() {
        if (GlobalDataStore.hasData(Key.CLIP_DIR_DATA)) {
            SizeInfo sizeInfo = (SizeInfo) getParam("Browser Fragment Data");
            restoredDirData = (ClipDirData) GlobalDataStore.getGlobalData(Key.CLIP_DIR_DATA, null);
            if (restoredDirData != null) {
                ClipDirData dirDataCopy = restoredDirData.createCopy();
                dirDataCopy.sort();
                // The width and height are reused as a position and an offset. For example, 12 and
                // 40 put list row 12 at 40 px from the top and select grid item 12. The parameter
                // is removed so the position is applied only once.
                if (sizeInfo != null) {
                    mFileList.setSelectionFromTop(sizeInfo.getWidth(), sizeInfo.getHeight());
                    mFileGrid.setSelection(sizeInfo.getWidth());
                    removeParam("Browser Fragment Data");
                }
                applyDirData(dirDataCopy);
            }
        } else {
            if (dirData != null) {
                showDirData(dirData);
            }
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.browse);
    }

    @Override
    public boolean isContextMenuItemEnabled(String contextMenuEventCode) {
        boolean enabled = true;
        switch (contextMenuEventCode) {
            case "select all":
                if (mFileGrid.getVisibility() == View.VISIBLE) {
                    enabled = gridAdapter.getClipCount() != gridAdapter.getSelectedClips().size();
                } else {
                    enabled = listAdapter.getClipCount() != listAdapter.getSelectedClips().size();
                }
                break;
            case "deselect all":
                if (mFileGrid.getVisibility() == View.VISIBLE) {
                    enabled = gridAdapter.getSelectedClips().size() > 0;
                } else {
                    enabled = listAdapter.getSelectedClips().size() > 0;
                }
                break;
            case "sort by":
                enabled = (dirData != null) && (dirData.getFileNum() > 0);
                break;
            default:
                enabled = false;
        }
        return enabled;
    }

    @Override
    public void onContextMenuItemClick(String contextMenuEventCode) {
        switch (contextMenuEventCode) {
            case "select all":
                setAllSelected(true);
                break;
            case "deselect all":
                setAllSelected(false);
                break;
            case "sort by":
                showSortDialog();
                break;
            default:
                LOG.warn("Unexpected Browser Context Menu Item=" + contextMenuEventCode);
        }
    }

    @Override
    public void onStopped() {
        showProgressDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The enter transition stays postponed until applyDirData calls
        // startPostponedEnterTransition, so a transition can only complete once data has been
        // applied.
        postponeEnterTransition();

        // field initialize
        gridAdapter = null;
        activeTask = null;

        getHeaderViewController().setHeaderClickListener(this);
        getHeaderViewController().addLeftButton("exit", R.drawable.selector_img_exit, false);
        getHeaderViewController().addRightButton("context menu", R.drawable.selector_img_context, false);
        getHeaderViewController().addRightButton("delete", R.drawable.selector_icon_delete, false);
        getHeaderViewController().addRightButton("upload", R.drawable.selector_icon_transfer, false);
        getHeaderViewController().addRightButton("grid", R.drawable.selector_img_grid, false);
        getHeaderViewController().addRightButton("list", R.drawable.selector_img_list, false);

        getContextMenu().setItemListener(this);
        getContextMenu().addItem("sort by", getString(R.string.sort_by));
        getContextMenu().addDivider();
        getContextMenu().addItem("select all", getString(R.string.select_all));
        getContextMenu().addItem("deselect all", getString(R.string.deselect_all));

        // adapter作成
        try {
            // Both adapters route play requests to openPlayer and selection changes to
            // updateSelectionUi. If construction throws, the error is only logged and the adapters
            // may stay null.
            listAdapter = new ClipListAdapter(requireContext()) {
                @Override
                protected void onPlayClip(ClipFileData data) {
                    openPlayer(data);
                }

                @Override
                protected void onSelectionChanged(int selectedItemCount) {
                    updateSelectionUi(selectedItemCount);
                }
            };
            mFileList.setAdapter(listAdapter);

            gridAdapter = new ClipGridAdapter(requireContext()) {
                @Override
                protected void onPlayClip(ClipFileData data) {
                    openPlayer(data);
                }

                @Override
                protected void onSelectionChanged(int selectedItemCount) {
                    updateSelectionUi(selectedItemCount);
                }
            };
            mFileGrid.setAdapter(gridAdapter);
        } catch (Exception e) {
            LOG.logThrowable(e.getMessage(), e);
        }

        // dirData survives view recreation because the field is not reset here, so a re-created
        // view shows the last data at once.
        if (dirData != null) {
            showDirData(dirData);
        }
        MarginUtils.applyFooterMargin(mFileList);
        MarginUtils.applyFooterMargin(mFileGrid);
        return view;
    }

    @Override
    public void onHeaderButtonClick(String code) {
        switch (code) {
            case "exit":
                // Deselects both adapters directly; the header update comes from their
                // onSelectionChanged callbacks.
                gridAdapter.deselectAll();
                listAdapter.deselectAll();
                break;
            // the grid button is shown while the grid is visible and switches to the list
            case "grid":
                setViewMode(false, true);
                mFileList.setSelection(0);
                break;
            case "list":
                setViewMode(true, false);
                mFileGrid.setSelection(0);
                break;
            case "delete":
                showDeleteConfirm();
                break;
            case "upload":
                startUpload();
                break;
            case "context menu":
                getContextMenu().open();
                break;
            default:
                LOG.warn("Illegal Event Received. " + code);
        }
    }

    @OnItemClick({R.id.gridview_movie_files, R.id.listview_movie_files})
    public void onFileClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Ignored until event 100 re-arms clicks. Without that event, every later tap is dropped.
        if (!clickEnabled) {
            return;
        }
        clickEnabled = false;
        // Captured before handleItemClick, because openPlayer, reached through the adapters'
        // onPlayClip, reads it.
        transitionView = view.findViewById(R.id.browser_movie_thumbnail);
        if (adapterView.getId() == R.id.gridview_movie_files) {
            gridAdapter.handleItemClick(position);
        } else if (adapterView.getId() == R.id.listview_movie_files) {
            listAdapter.handleItemClick(position);
        }
    }

    @Override
    public void onDataChanged(Key key) {
        LOG.info("onChangeData  key = " + key);
        switch (key) {
            case CLIP_DIR_DATA:
                restoreDirData();
                break;
            default:
        }
    }

    @Override
    public void onDataRemoved(Key key) { }

    @Override
    public void onResume() {
        super.onResume();
        loadOrResumeClipList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LOG.info("onSaveInstanceState");
        GlobalDataStore.putGlobalData(Key.SAVED_INSTANCE_CLIP_DIR_DATA, dirData);
        outState.putSerializable("move player clip data", pendingClipData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        List<Key> targetKeys = new ArrayList<>();
        targetKeys.add(Key.CLIP_DIR_DATA);
        GlobalDataStore.registerListener(this, targetKeys);
    }

    @Override
    public void onStop() {
        super.onStop();
        dismissProgressDialog();
        GlobalDataStore.unregisterListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            LOG.info("onViewCreated savedInstanceState");
            dirData = (ClipDirData) GlobalDataStore.getGlobalData(Key.SAVED_INSTANCE_CLIP_DIR_DATA, null);
            if (dirData != null) {
                showDirData(dirData);
            }
            // From API 33 the typed getSerializable overload is used; older versions cast the
            // untyped result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.pendingClipData = readMovePlayerClipData(savedInstanceState);
            } else {
                this.pendingClipData = readMovePlayerClipDataLegacy(savedInstanceState);
            }
            loadOrResumeClipList();
        }
    }

    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    private ClipFileData readMovePlayerClipData(Bundle savedInstanceState) {
        return savedInstanceState.getSerializable("move player clip data", ClipFileData.class);
    }

    @SuppressWarnings("deprecation")
    private ClipFileData readMovePlayerClipDataLegacy(Bundle savedInstanceState) {
        return (ClipFileData) savedInstanceState.getSerializable("move player clip data");
    }

    /**
     * Idle means a new ClipDirRefreshTask is started. Busy means the waiting dialog is shown and
     * the running task is asked to report whether it has finished, for example a delete still
     * running when onResume fires.
     */
    public void loadOrResumeClipList() {
        if (activeTask == null) {
            LOG.info("onResumeViewPager CLIP LIST DATA GET");
            activeTask = createTask(ClipDirRefreshTask.class);
            activeTask.execute();
        } else {
            LOG.info("onResumeViewPager showProgress");
            showProgressDialog();
            activeTask.checkFinished();
        }
    }

    public void applyDirData(ClipDirData dirData) {

        //Selected状態を保持する
        if (this.dirData != null) {
            LinkedHashMap<String, ClipFileData> selectedItems = this.dirData.getSelectedItems();
            if (selectedItems.size() > 0) {
                List<String> selectedClipNames = new ArrayList<>(selectedItems.keySet());
                Map<String, ClipFileData> newClipMap = dirData.getClipMap();
                for (String selectedClipName : selectedClipNames) {
                    ClipFileData clipFileData = newClipMap.get(selectedClipName);
                    if (clipFileData != null) {
                        dirData.setSelected(clipFileData, true);
                    }
                }
            }
            this.dirData = dirData.createCopy();
        } else {
            this.dirData = dirData;
        }

        showDirData(this.dirData);

        // Any leftover delete progress bar is closed once fresh data is shown.
        if (progressBarDialog != null) {
            progressBarDialog.dismiss();
            progressBarDialog = null;
        }

        if (changeMemoExists) {
            ClipSortData clipSortData = (ClipSortData) GlobalDataStore.getGlobalData(Key.CLIP_SORT, ClipSortData.getDefault());
            // Only the "Order Memo" sort scrolls both views to the index of pendingClipData. The
            // flag stays set under other sort targets until a later apply uses it.
            if (clipSortData.getSortTarget().equals("Order Memo")) {
                int focusPoint = this.dirData.getFileIndex(pendingClipData);
                mFileList.setSelectionFromTop(focusPoint, 0);
                mFileGrid.setSelectionFromTop(focusPoint, 0);
                changeMemoExists = false;
            }
        }

        // Ends the enter transition postponed in onCreateView.
        startPostponedEnterTransition();
    }

    @Override
    public void onClipDirSaved(ClipDirData data) {
        super.onClipDirSaved(data);
        dismissProgressDialog();
        GlobalDataStore.putGlobalData(Key.CLIP_DIR_DATA, data);
        activeTask = null;
    }

    @Override
    public boolean isBackAllowed() {
        if (getContextMenu().isOpen()) {
            getContextMenu().close();
            return false;
        }
        return true;
    }

}
