/*
 * Shows a titled checkbox list in a custom-styled dialog and reports the ticked items when OK is
 * pressed. setItems hands the caller's SelectionItem list to ListAdaptor; each checkbox writes its
 * state straight into its item, so that list itself holds the selection. OK filters the list into
 * a new one for the OnSelectionListener, if set, then always dismisses. setItems must run before
 * OK is pressed whenever a handler is set.
 */
package com.solrirel.xqb;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 多选对话框。
 * 
 * 可以设置title、选项等；点击确定后获取到选中的值
 */
public class MultipleSelectionDialog extends Dialog {

	private ListView listView;
	private List<SelectionItem> items;
	private TextView title;
	private OnSelectionListener handler;

	public MultipleSelectionDialog(Context context) {
		super(context, R.style.custom_dialog_style);
		setContentView(R.layout.xqb_dialog_multiple_selection);
		listView = (ListView) this.findViewById(R.id.xqb_dialog_listview);
		title = (TextView) this.findViewById(R.id.xqb_dialog_title);
		Button okBtn = (Button) this.findViewById(R.id.xqb_dialog_ok_btn);
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (handler != null) {
					// A fresh list keeps only ticked items in their original order; it is empty
					// when nothing is ticked.
					List<SelectionItem> selections = new ArrayList<MultipleSelectionDialog.SelectionItem>();
					for (SelectionItem item : items) {
						if (item.isChecked()) {
							selections.add(item);
						}
					}

					handler.handleSelection(selections);
				}

				// Dismisses whether or not a handler was set.
				dismiss();
			}
		});
	}

	public void setTitle(String title) {
		this.title.setText(title);
	}

	public void setItems(List<SelectionItem> items) {
		// Stores the caller's list itself, so ticking in the dialog changes the caller's
		// SelectionItem objects.
		this.items = items;
		listView.setAdapter(new ListAdaptor(getContext(), items));
	}
	
	
	public OnSelectionListener getHandler() {
		return handler;
	}

	public void setHandler(OnSelectionListener handler) {
		this.handler = handler;
	}
	
	

	public List<SelectionItem> getItems() {
		return items;
	}
	

	private class ListAdaptor extends ArrayAdapter {

		private List<SelectionItem> mList;

		public ListAdaptor(Context context, List<SelectionItem> list) {
			// Resource id 0 is passed because getView inflates its own row layout and the base
			// adapter's default view is never used.
			super(context, 0, list);
			mList = list;
		}
		
		

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}



		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.xqb_dialog_list_multiple_selection_item,
						parent, false);
			}

			TextView itemTextView = (TextView) convertView
					.findViewById(R.id.xqb_dialog_list_item_name);

			CheckBox checkbox = (CheckBox) convertView
					.findViewById(R.id.xqb_dialog_list_item_checkbox);

			final SelectionItem item = mList.get(position);
			itemTextView.setText(item.getName());
			// The listener is replaced on each bind before the tick is set, so a recycled row's
			// setChecked writes to the item shown in this row, not the one it showed before.
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					item.setChecked(isChecked);
				}
			});
			checkbox.setChecked(item.isChecked());

			return convertView;
		}
	}

	public static class SelectionItem {
		private String name;
		private boolean checked;
		

		public SelectionItem(String name,boolean isChecked) {
			this.name = name;
			this.checked = isChecked;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

	}

	/**
	 * 可以通过handleSelection（List<SelectionItem>）获取到选中的值
	 */
	public static interface OnSelectionListener {
		public void handleSelection(List<SelectionItem> o);
	}
}
