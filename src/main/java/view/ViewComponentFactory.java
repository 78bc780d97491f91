/*
 * Builds dialog objects that all share the parent view group given at construction, so callers can
 * create each kind of dialog without passing the parent every time.
 */
package view;

import android.content.Context;
import android.util.Pair;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.Map;

import app.dialog2.InformationDialog;
import app.dialog2.NotifyDialog;
import app.dialog2.ProgressBarDialog;
import app.dialog2.ProgressStackDialog;
import app.dialog2.RadioButtonDialog;
import app.dialog2.SortDialog;

import logger.Logger2;
import logger.LoggerFactory;

/** 
 * 工具类生成对象
 *
 */
public class ViewComponentFactory {
	
	private static final Logger2 logger = LoggerFactory.getLogger(ViewComponentFactory.class);
	/**
	 * Every factory method passes this same parent, and it cannot change once the factory exists.
	 */
	private final ViewGroup parent;
	
	public ViewComponentFactory(ViewGroup parent) {
		this.parent = parent;
	}
	
	/***
	 * 创建单选按钮对话框
	 * 
	 * @param context
	 * @param groups
	 * @param tag
	 * @param setTitle
	 * @return
	 */
	public RadioButtonDialog createRadioDialog(Context context, Map<? extends Serializable, Pair<String, Boolean>> groups, Object tag, String setTitle) {
		// The groups map, tag and title go to the dialog as given.
		return new RadioButtonDialog(parent, context, groups, tag, setTitle);
	}
	
	/**
	 * Each call builds a new instance; none of these methods cache or reuse a dialog.
	 */
	public InformationDialog getInformationDialog() {
		return new InformationDialog(parent);
	}

	/***
	 * 创建通知层
	 * 
	 * @return
	 */
	public NotifyDialog getNotifyDialog() {
		return new NotifyDialog(parent);
	}
	
	public ProgressStackDialog showProgress(String title) {
		// The title is passed to the dialog's constructor along with the parent.
		return new ProgressStackDialog(parent, title);
	}
	
	public ProgressBarDialog createProgressBarDialog() {
		return new ProgressBarDialog(parent);
	}
	
	/**
	 * Only this method and createRadioDialog also take an Android Context; the others need only
	 * the parent.
	 */
	public SortDialog createSortDialog(Context context) {
		return new SortDialog(parent, context);
	}
}
