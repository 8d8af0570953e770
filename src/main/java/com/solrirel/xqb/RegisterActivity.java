/*
 * Hosts a two-step registration flow in one fragment container and keeps the title text in step
 * with the visible step. Step one is added without a back-stack entry, and step two is added on
 * top of it with one. The back-stack count therefore tells which step is showing: 0 entries means
 * step one and 1 entry means step two. Each fragment also sets the title itself when it attaches.
 */
package com.solrirel.xqb;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RegisterActivity extends FragmentActivity {

	private RegisterStep1Fragment step1Fragment;
	private RegisterStep2Fragment step2Fragment;
	private TextView title;
	
	private File portrait;

	private String phone;
	private String password;
	private String nick;
	private String unit;
	private String room;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nl_activity_register);
		title = (TextView) findViewById(R.id.xqb_register_title);

		final FragmentManager fm = getSupportFragmentManager();
		// Maps back-stack size to step number: pushing step two gives count 1, so step 2; pressing
		// back pops it, giving count 0, so step 1.
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				int i = fm.getBackStackEntryCount();
				onFragmentAttaced(i + 1);
			}
		});

		step1Fragment = new RegisterStep1Fragment();
		FragmentTransaction ft = fm.beginTransaction();
		// Not added to the back stack, so the count stays 0 while step one is showing.
		ft.add(R.id.xqb_register_fragment_container, step1Fragment).commit();
	}

	/**
	 * Called by step one after a passed check; a step-two fragment created earlier is reused
	 * rather than rebuilt.
	 */
	void onStep1Finished() {
		if(step2Fragment == null)
			step2Fragment = new RegisterStep2Fragment();
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		// Enter, exit, pop-enter and pop-exit animations, so going back plays the right-hand pair.
		ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out,
				R.anim.push_right_in, R.anim.push_right_out);
		// add rather than replace keeps step one underneath, so popping the entry reveals it
		// again.
		ft.add(R.id.xqb_register_fragment_container, step2Fragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Accepts only step 1 or 2, used as a 1-based index into the titles; any other value throws
	 * IndexOutOfBoundsException.
	 */
	public void onFragmentAttaced(int step) {
		List<String> titleStringList = new ArrayList<String>();
		titleStringList.add("注册－身份验证");
		titleStringList.add("注册");
		title.setText(titleStringList.get(step - 1));
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
