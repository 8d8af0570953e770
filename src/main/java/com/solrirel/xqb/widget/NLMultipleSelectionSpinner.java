/*
 * Acts as a button that opens a dropdown of check boxes, one per option, rebuilt from the options
 * list on every click. Checking or unchecking a box writes the option's checked flag, replaces the
 * button text with the checked labels joined by commas, and notifies the listener with indexes and
 * names. The selection itself lives in the SelectOption objects, so it survives each rebuild of
 * the popup. allCheckBoxView mirrors only the boxes of the last popup built, and both getters read
 * from it, so before the first popup they return empty lists.
 */
package com.solrirel.xqb.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.solrirel.xqb.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NLMultipleSelectionSpinner extends Button {

	public static final String TAG = "NLSpinner";

	private Context context = null;
	/**
	 * setOptions swaps in the caller's list itself, so later checks write into that list, while
	 * setOptions2 appends new entries to the current one.
	 */
	private List<SelectOption> options = new ArrayList<NLMultipleSelectionSpinner.SelectOption>();

	private LayoutInflater inflater = null;

	private NLPopup nlPopup = null;

	private LinearLayout root = null;

	/**
	 * Filled in option order, so a box's position equals its option's index.
	 */
	private List<CheckBox> allCheckBoxView = new ArrayList<CheckBox>();
	
	private OnSelectChangeListener onSelectChangeListener;

	public NLMultipleSelectionSpinner(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public NLMultipleSelectionSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public NLMultipleSelectionSpinner(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	
	public OnSelectChangeListener getOnSelectChangeListener() {
		return onSelectChangeListener;
	}

	public void setOnSelectChangeListener(
			OnSelectChangeListener onSelectChangeListener) {
		this.onSelectChangeListener = onSelectChangeListener;
	}

	/**
	 * Every constructor stores the context before calling this, since the inflater is created from
	 * it.
	 */
	private void init() {
		inflater = LayoutInflater.from(context);
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPopup();
			}
		});
	}

	/**
	 * Appends and does not clear, so calling it twice repeats each label; new entries start
	 * unchecked.
	 */
	public void setOptions2(List<String> options) {
		for (String opt : options) {
			this.options.add(new SelectOption(opt, false));
		}
	}

	public void setOptions(List<SelectOption> options) {
		this.options = options;
	}

	public void reset() {
	}

	/**
	 * A new popup is created on each click, sized to this button's width and anchored below it.
	 */
	private void showPopup() {
		View contentView = initContectView();
		nlPopup = new NLPopup(getContext());
		nlPopup.setContentView(contentView);
		nlPopup.setWidth(getWidth());
		// Zero for both specs means UNSPECIFIED mode, so the measured height is the list's full
		// natural height.
		contentView.measure(0, 0);
		int contentViewHeight = contentView.getMeasuredHeight();// 需先测量,否则获取到的高度为0
		nlPopup.setHeight(contentViewHeight);
		nlPopup.show(this);
	}

	private View initContectView() {
		ScrollView scrollView = new ScrollView(context);
		scrollView.setFillViewport(true);
		
		root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		root.setLayoutParams(layoutParam);
		
		// Cleared so indexes from getSelectedItemsIndex refer to this popup's boxes only, not to
		// boxes left over from an earlier one.
		allCheckBoxView.clear();

		for (int i = 0; i < options.size(); i++) {
			ViewGroup itemViewGroup = (ViewGroup) inflater.inflate(
					R.layout.nl_checkbox_item, null);
			TextView itemNameView = (TextView) itemViewGroup
					.findViewById(R.id.nl_check_item_name);
			CheckBox checkBoxView = (CheckBox) itemViewGroup
					.findViewById(R.id.nl_check_item_checkbox);
			// The tag carries the option so getSelectedItemsName can read its label back from the
			// box.
			checkBoxView.setTag(options.get(i));
			// The checked state is set before the change listener is attached, so restoring it
			// does not fire a callback.
			checkBoxView.setChecked(options.get(i).checked);
			itemNameView.setText(options.get(i).label);
			allCheckBoxView.add(checkBoxView);
			root.addView(itemViewGroup);
			final int index = i;
			checkBoxView
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							options.get(index).checked = isChecked;
							
							// Worked example: with options A, B, C and boxes A and C checked, the
							// text becomes "A,C" and the listener gets [0, 2]; with nothing
							// checked the text is empty.
							List<String> checkedList = getSelectedItemsName();
							setText(Joiner.on(",").join(checkedList));
							if (onSelectChangeListener != null)
								onSelectChangeListener.onChanged(getSelectedItemsIndex(), checkedList);
						}
					});

		}
		
		scrollView.addView(root);
		
		FrameLayout.LayoutParams scrollViewLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		scrollView.setLayoutParams(scrollViewLayout);
		return scrollView;
	}

	public List<Integer> getSelectedItemsIndex() {
		List<Integer> checkedIndexList = new ArrayList<>();
		int i = 0;
		for (CheckBox checkBoxView : allCheckBoxView) {
			if (checkBoxView.isChecked())
				checkedIndexList.add(i);
			i++;
		}
		return checkedIndexList;
	}

	public List<String> getSelectedItemsName() {
		List<String> checkedList = new ArrayList<>();
		int i = 0;
		for (CheckBox checkBoxView : allCheckBoxView) {
			if (checkBoxView.isChecked())
				checkedList.add(((SelectOption) checkBoxView.getTag()).label);
			i++;
		}
		return checkedList;
	}
	
	/**
	 * Both lists are in option order and have the same length.
	 */
	public interface  OnSelectChangeListener {
		public void onChanged(List<Integer> selectedIndexes, List<String> selectedNames);
	}

	/**
	 * The mutable checked flag is the selection state that each rebuilt popup reads back.
	 */
	public static class SelectOption implements Serializable {
		public String label;
		public boolean checked;

		public SelectOption(String label, boolean checked) {
			this.label = label;
			this.checked = checked;
		}
	}

}
