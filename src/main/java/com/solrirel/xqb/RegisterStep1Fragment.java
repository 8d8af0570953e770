/*
 * Runs an identity check before registration: a fixed list of terms is shown with checkboxes, and
 * each term is flagged correct ("1") or wrong ("0"). The user passes only by checking more than
 * five correct terms and no wrong ones. On a pass it shows a toast and, 1.5 seconds later, asks
 * the host RegisterActivity to move on to step two. The term list is rebuilt on every call to
 * getRegisterQuestion, and isCorrect looks up a checked name in that list.
 */
package com.solrirel.xqb;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.solrirel.xqb.util.NLUIUtils;

import java.util.ArrayList;
import java.util.List;

public class RegisterStep1Fragment extends Fragment {
	
	private ListView listView;
	private Button okBtn;
	
	private RegisterActivity registerActivity;
	
	/**
	 * name is what the user sees, and value is "1" for a correct term or "0" for a wrong one; only
	 * the exact string "1" counts as correct.
	 */
	public class Question {
		
		String name;
		String value;
		
		Question(String n, String v) { name = n; value = v; }
		
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}
		
		public void setValue(String value) {
			this.value = value;
		}

	}

	/**
	 * Holds the checkbox state of one displayed term, keyed by its name.
	 */
	public static class SelectionItem {
		private String name;
		private boolean checked = false;

		public SelectionItem(String name, boolean checked) {
			this.name = name;
			this.checked = checked;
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a RegisterActivity or this cast throws ClassCastException; attaching
		// also sets the title for step 1.
		registerActivity = (RegisterActivity)activity;
		registerActivity.onFragmentAttaced(1);
	}
	
	/**
	 * Adapter over SelectionItem rows; 0 is passed as the layout resource because getView inflates
	 * its own row layout.
	 */
	private class ListAdaptor extends ArrayAdapter {

		private List<SelectionItem> mList;

		public ListAdaptor(Context context, List<SelectionItem> list) {
			super(context, 0, list);
			mList = list;
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public int getCount() {
			return mList.size();
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row is reused as is; only a missing one is inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.nl_register_question_item, parent, false);
			}
			TextView itemTextView = (TextView)convertView.findViewById(R.id.nl_question_name);
			CheckBox checkbox = (CheckBox)convertView.findViewById(R.id.nl_question_checkbox);
			final SelectionItem item = mList.get(position);
			itemTextView.setText(item.getName());
			checkbox.setChecked(item.isChecked());
			// The listener writes the checkbox state back into the item captured for this
			// position.
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					item.setChecked(isChecked);
				}
			});
			return convertView;
		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final ViewGroup fragmentRootView = (ViewGroup)inflater.inflate(R.layout.nl_fragment_register_step1, null);
		ViewGroup questionContainer = (ViewGroup)fragmentRootView.findViewById(R.id.nl_question_list);
		okBtn = (Button)fragmentRootView.findViewById(R.id.nl_register_step1_ok_btn);
		
		// One unchecked SelectionItem per term, in the same order as getRegisterQuestion.
		final List<SelectionItem> questionItems = new ArrayList<SelectionItem>();
		for (Question question : getRegisterQuestion()) {
			questionItems.add(new SelectionItem(question.getName(), false));
		}
		
		// Rows are inflated and added straight into the container, one per item; index is copied
		// to a final local so each listener updates its own item.
		for (int i = 0; i < questionItems.size(); ++i) {
			ViewGroup itemView = (ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.nl_register_question_item, null);
			questionContainer.addView(itemView);
			TextView questionName = (TextView)itemView.findViewById(R.id.nl_question_name);
			questionName.setText(questionItems.get(i).getName());
			final int index = i;
			CheckBox checkbox = (CheckBox)itemView.findViewById(R.id.nl_question_checkbox);
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton  buttonView, boolean isChecked) {
					questionItems.get(index).setChecked(isChecked);
				}
			});
		}
		
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unchecked items are ignored; each checked one adds to either the correct or the
				// wrong count.
				int correctNum = 0;
				int wrongNum = 0;
				for (SelectionItem item : questionItems) {
					if(item.checked) {
						if (isCorrect(item.getName())) {
							++correctNum;
						} else {
							++wrongNum;
						}
					}
				}
				// Needs at least six correct and zero wrong. For example, 6 correct with 0 wrong
				// passes, 7 correct with 1 wrong fails, and 5 correct with 0 wrong fails.
				if (correctNum > 5 && wrongNum == 0) {
					NLUIUtils.showToast(registerActivity, "身份验证成功，欢迎注册～");
					// The Handler posts to the thread running this click, and the step change
					// waits 1500 ms after the toast appears.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							registerActivity.onStep1Finished();
						}
					}, 1500);
				} else {
					NLUIUtils.showToast(registerActivity, "选择错误，你是战友吗？");
				}
			}
			
		});

		return fragmentRootView;
	}
	
	/**
	 * Scans the rebuilt list in order and returns on the first name match, so a repeated name
	 * (such as "EDC") resolves to its first entry. A name with no match logs a warning and returns
	 * false.
	 */
	public boolean isCorrect(String targetQuestion) {
		for (Question question : getRegisterQuestion()) {
			if (question.getName().equals(targetQuestion)) {
				return question.getValue().equals("1");
			}
		}
		Log.w(getClass().getName(), "should not reach here");
		return false;
	}
	
	/*
	 * 0表示错误
	 * 1表示正确
	 * */
	private List<Question> getRegisterQuestion() {
		// A new list is built on each call, and its order sets the order of the displayed rows.
		List<Question> questions = new ArrayList<Question>();
		questions.add(new Question("阿昔洛韦", "0"));
		questions.add(new Question("两对半", "1"));
		questions.add(new Question("拉米夫定", "1"));
		questions.add(new Question("更昔洛韦", "0"));
		questions.add(new Question("小三阳", "1"));
		questions.add(new Question("考拉宁", "0"));
		questions.add(new Question("谷丙转氨酶", "1"));
		questions.add(new Question("谷草转氨酶", "1"));
		questions.add(new Question("阿糖腺苷", "0"));
		questions.add(new Question("表面抗原", "1"));
		questions.add(new Question("特非那丁", "0"));
		questions.add(new Question("表面抗体", "1"));
		questions.add(new Question("盐酸去甲万古霉素", "0"));
		questions.add(new Question("e抗原", "1"));
		questions.add(new Question("e抗体", "1"));
		questions.add(new Question("a抗体", "1"));
		questions.add(new Question("干扰素", "1"));
		questions.add(new Question("恩替卡韦", "1"));
		questions.add(new Question("阿德福韦", "1"));
		questions.add(new Question("HBV DNA", "1"));
		questions.add(new Question("ALT", "1"));
		questions.add(new Question("AST", "1"));
		questions.add(new Question("HBsAg", "1"));
		questions.add(new Question("HBsAb", "1"));
		questions.add(new Question("EDC", "0"));
		questions.add(new Question("HCV", "0"));
		questions.add(new Question("EDC", "0"));
		questions.add(new Question("HIV", "0"));
		questions.add(new Question("范冰冰", "0"));
		questions.add(new Question("刘德华", "1"));
		questions.add(new Question("邓超", "1"));
		questions.add(new Question("邓紫棋", "0"));
		questions.add(new Question("王杰", "0"));
		questions.add(new Question("张杰", "0"));
		questions.add(new Question("雷闯", "1"));
		questions.add(new Question("骆抗先", "1"));
		questions.add(new Question("骆家辉", "0"));
		return questions;
	}
	
}
