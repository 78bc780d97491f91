/*
 * Shows transfer jobs in a list and tracks which of them the user has checked. Jobs sit in a
 * synchronized list that is replaced wholesale, and the selection is a map from job id to the
 * status the job had when it was picked. Each row view created in getView gets the shared checkbox
 * callback, which edits the map and reports the new count through onCountChanged. updateItems
 * rebinds the rows already created in place when the job count is unchanged; otherwise it does a
 * full refresh through setItems.
 */
package app.joblist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.fragment.joblist.parts.JobListItemViewGroup;

import filetransfer.TransferNotifyData;
import filetransfer.TransferStatus;

import yd.Logger2;
import yd.LoggerFactory;

/**
 * ジョブ一覧を表示するアダプタです。
 */
public abstract class JobListAdapter extends BaseAdapter {
    private static final Logger2 LOG = LoggerFactory.getLogger(JobListAdapter.class);

    private final Context context;
    private final List<TransferNotifyData> items;
    /**
     * Selected jobs, keyed by job id, with the status recorded when each was selected. Insertion
     * order makes getStatuses return ids in selection order.
     */
    private final LinkedHashMap<String, TransferStatus> statuses;
    /**
     * Every row view inflated by getView, kept so updateItems can rebind visible rows without
     * notifyDataSetChanged; the list only grows.
     */
    private final List<JobListItemViewGroup> views;

    /**
     * コンストラクタ。
     *
     * @param context ビューの生成に使用するコンテキストです。
     */
    protected JobListAdapter(Context context) {
        this.context = context;
        this.items = Collections.synchronizedList(new ArrayList<TransferNotifyData>());
        this.views = new ArrayList<>();
        this.statuses = new LinkedHashMap<>();
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are never enabled in the list itself, so selection happens only through each row's
        // checkbox callback.
        return false;
    }

    /**
     * ジョブのチェック状態が変化したときに呼び出されるメソッドです。
     *
     * @param count 選択数
     */
    protected abstract void onCountChanged(int count);

    /**
     * チェックボックスの状態が変化した ItemView からの戻りを受け取るコールバックです。
     */
    private final JobListItemViewGroup.CheckCallback callback = new JobListItemViewGroup.CheckCallback() {
        @Override
        public void onCheckChanged(TransferNotifyData data, boolean isChecked) {
            // Checking stores the job's current status under its id; checking an id already
            // present overwrites the status and leaves the count unchanged.
            if (isChecked) {
                statuses.put(data.getId(), data.getStatus());
            } else {
                statuses.remove(data.getId());
            }
            onCountChanged(statuses.size());
        }
    };

    /**
     * ジョブの一覧の設定を行う。
     *
     * @param items ジョブの一覧
     */
    public void setItems(List<TransferNotifyData> items) {
        // A null list is ignored, leaving the current jobs and row views untouched.
        if (items != null && this.items != null) {
            this.replaceItems(items);
            this.notifyDataSetChanged();
        }
    }

    /**
     * 送信ジョブ状態のデータを保持します。
     *
     * @param statuses ステータスマップ
     */
    public void putStatuses(Map<String, TransferStatus> statuses) {
        // Merges into the selection: existing ids get the new status and new ids go to the end of
        // the order. No refresh or onCountChanged follows, so rows show it only when next bound.
        this.statuses.putAll(statuses);
    }

    /**
     * すべての選択を解除します。
     */
    public void clearStatuses() {
        // The refresh rebinds every visible row unchecked; onCountChanged is not called.
        this.statuses.clear();
        this.notifyDataSetChanged();
    }

    /**
     * The argument must not be null, since its size is read first. A changed size means rows may
     * be added or removed, so a full refresh is done; with equal sizes only the contents change.
     */
    public void updateItems(List<TransferNotifyData> items) {
        if (items.size() != this.items.size()) {
            setItems(items);
        } else {
            this.replaceItems(items);

            // Each created view is matched by job id against every new item, costing views times
            // items; a view whose id is absent keeps its old content.
            for (JobListItemViewGroup itemView : views) {
                for (TransferNotifyData item : items) {
                    if (itemView.getJobId().equals(item.getId())) {
                        itemView.bind(item, statuses.containsKey(item.getId()));
                    }
                }
            }
        }
    }

    /**
     * カウントを取得します。
     *
     * @return カウント
     */
    public int getItemCount() {
        return items.size();
    }

    /**
     * Scans the current jobs in list order; with no match the result is an empty list.
     */
    public List<String> getJobIdsByStatus(TransferStatus status) {
        List<String> ids = new ArrayList<>();
        for (TransferNotifyData data : items) {
            if (data.getStatus().equals(status)) ids.add(data.getId());
        }
        return ids;
    }

    /**
     * 保持しているジョブのステータスのリストを返します。
     *
     * @return ステータスのマップ
     */
    public LinkedHashMap<String, TransferStatus> getStatusesCopy() {
        // Returns a new map in selection order, so changes by the caller do not touch the
        // adapter's selection.
        return new LinkedHashMap<>(statuses);
    }

    /**
     * 選択されたジョブのIDのリストを取得する。
     *
     * @return 選択されたジョブIDのリスト
     */
    public List<String> getStatuses() {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, TransferStatus> entry : statuses.entrySet()) {
            list.add(entry.getKey());
        }
        return list;
    }

    /**
     * 待機中のジョブまたは転送中のジョブを所持しているかを取得します。
     *
     * @return true: 待機中または転送中のジョブが存在する場合
     */
    public boolean hasActiveJobs() {
        // Looks at the statuses recorded in the selection, not the current jobs, so it reflects
        // the time of checking or the last syncStatuses.
        return statuses.containsValue(TransferStatus.WAITING) ||
                statuses.containsValue(TransferStatus.TRANSFERRING);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it stays with the slot rather than following a job when the
        // list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JobListItemViewGroup view;

        // Only new rows get the callback and join views; a recycled convertView already has both.
        if (convertView == null) {
            view = (JobListItemViewGroup) View.inflate(context, R.layout.item_job_list_list, null);

            // チェック状態の変化を受け取るコールバックを設定します。
            view.setCallBack(callback);
            views.add(view);
        } else {
            view = (JobListItemViewGroup) convertView;
        }

        // The checkbox state comes from whether the job's id is in the selection map.
        view.bind((TransferNotifyData) getItem(position), statuses.containsKey(items.get(position).getId()));

        return view;
    }

    /**
     * Selects every current job and refreshes each recorded status from the current data;
     * onCountChanged is not called.
     */
    public void syncStatuses() {
        for (TransferNotifyData item : items) {
            statuses.put(item.getId(), item.getStatus());
        }
        notifyDataSetChanged();
    }

    /**
     * Clear and addAll each lock the synchronized list separately, so a reader between them can
     * see an empty list.
     */
    private void replaceItems(List<TransferNotifyData> items) {
        this.items.clear();
        this.items.addAll(items);
    }
}
