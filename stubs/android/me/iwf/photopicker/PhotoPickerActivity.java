// Stand-in for the me.iwf.photopicker library, written for this app's callers: a picker screen
// listing the image files on external storage by name. The user ticks up to the photo count and OK
// returns RESULT_OK with the chosen absolute paths under "SELECTED_PHOTOS".
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class PhotoPickerActivity extends Activity {

	public static final String EXTRA_MAX_COUNT = "MAX_COUNT";
	public static final String EXTRA_SHOW_CAMERA = "SHOW_CAMERA";
	public static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";

	// The storage walk is bounded in files listed and folder depth.
	private static final int MAX_FILES = 300;
	private static final int MAX_DEPTH = 6;

	private final ArrayList<String> mPaths = new ArrayList<>();
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final int maxCount = Math.max(1, getIntent().getIntExtra(EXTRA_MAX_COUNT, 1));
		// The pictures are found by walking external storage, skipping dot-named folders and
		// stopping at MAX_FILES files or MAX_DEPTH levels, where the library reads the device's
		// media store.
		findImages(Environment.getExternalStorageDirectory(), 0);
		ArrayList<String> names = new ArrayList<>();
		for (String path : mPaths) {
			names.add(new File(path).getName());
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		mListView = new ListView(this);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Each row shows a file name with a tick box, where the library shows a grid of
		// thumbnails.
		mListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tick beyond the photo count is taken back.
				if (mListView.getCheckedItemCount() > maxCount) {
					mListView.setItemChecked(position, false);
				}
			}
		});
		root.addView(mListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		TextView empty = new TextView(this);
		empty.setText("没有找到图片");
		root.addView(empty);
		mListView.setEmptyView(empty);
		Button ok = new Button(this);
		ok.setText("确定");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> selected = new ArrayList<>();
				SparseBooleanArray checked = mListView.getCheckedItemPositions();
				for (int i = 0; i < mPaths.size(); i++) {
					if (checked.get(i)) {
						selected.add(mPaths.get(i));
					}
				}
				setResult(RESULT_OK, new Intent().putStringArrayListExtra(KEY_SELECTED_PHOTOS, selected));
				finish();
			}
		});
		root.addView(ok);
		setContentView(root);
	}

	private void findImages(File dir, int depth) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			if (mPaths.size() >= MAX_FILES) {
				return;
			}
			String name = file.getName().toLowerCase(Locale.ROOT);
			if (file.isDirectory()) {
				if (depth < MAX_DEPTH && !name.startsWith(".")) {
					findImages(file, depth + 1);
				}
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				mPaths.add(file.getAbsolutePath());
			}
		}
	}
}
