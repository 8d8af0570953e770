/*
 * Hosts a three-page ViewPager (users list, forum home, user center) kept in step with a footer
 * bar, and runs startup work. onCreate starts the message monitor service, links footer taps and
 * page swipes to each other, registers a receiver that refreshes the users page on
 * "userInfoUpdated", and fires a version check. Each request method appends its started task to
 * pendingRequestList, its handlers drop the list's last entry, and onStop cancels and clears
 * whatever remains. Pages are reached through PageAdaptor's position-to-fragment map, which fills
 * as the pager instantiates each page.
 */
package com.solrirel.xqb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.GsonBuilder;
import com.solrirel.xqb.common.StringUtils;
import com.solrirel.xqb.forum.ForumHomeFragment;
import com.solrirel.xqb.forum.UsersFragment;
import com.solrirel.xqb.service.NewMessageMonitorService;
import com.solrirel.xqb.upgrade.AppUpgradeService;
import com.solrirel.xqb.util.GsonUtil;
import com.solrirel.xqb.util.NLRequestUtil;
import com.solrirel.xqb.util.NLUIUtils;
import com.solrirel.xqb.util.ServerUrls;
import com.solrirel.xqb.widget.NLFooterController;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class MainActivity extends FragmentActivity {
	private ViewPager viewPager;
	private PageAdaptor pageAdaptor;
	private NLFooterController footerController;
	private BroadcastReceiver userInfoUpdatedReceiver;
	/**
	 * Holds started request tasks; each request method adds its task right after execute, and
	 * removeLatestRequestTask and onStop take them out again.
	 */
	protected List<AsyncTask> pendingRequestList = new ArrayList<AsyncTask>();

	@Override
	public void onStop() {
		super.onStop();
		// 把所有未完成的请求都取消
		for (AsyncTask task : pendingRequestList) {
			// cancel(true) lets AsyncTask interrupt a task whose background work is already
			// running.
			task.cancel(true);
		}

		// Clearing after cancelling means the next onCreate or request starts from an empty list
		// rather than holding cancelled tasks.
		pendingRequestList.clear();
	}

	/**
	 * Drops the most recently appended task; the empty check makes a call that arrives after
	 * onStop has cleared the list do nothing.
	 */
	public void removeLatestRequestTask() {
		if (this.pendingRequestList.isEmpty() == false) {
			this.pendingRequestList.remove(pendingRequestList.size() - 1);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nl_activity_main);

		Intent startMessageMonitorService = new Intent(this,
				NewMessageMonitorService.class);
		// startService on a service that is already running delivers another start command to the
		// existing instance rather than creating a second one.
		startService(startMessageMonitorService);

		footerController = new NLFooterController();
		footerController.init((ViewGroup) findViewById(R.id.nl_main_footbar),
				this);
		checkVersion();
		viewPager = (ViewPager) findViewById(R.id.pager);
		// A limit of 3 with only three pages makes the pager instantiate and keep every page, so
		// fragmentMap gets an entry for each index the getters below use.
		viewPager.setOffscreenPageLimit(3);
		pageAdaptor = new PageAdaptor(getSupportFragmentManager());
		viewPager.setAdapter(pageAdaptor);

		viewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						// Mirrors a swipe onto the footer; the footer listener below drives the
						// pager the other way.
						footerController.setItemSelected(position);

						// The cast requires every page fragment to implement
						// OnFragmentSelectedListener.
						FragmentSelectedListener.OnFragmentSelectedListener selectedListener = (FragmentSelectedListener.OnFragmentSelectedListener) pageAdaptor
								.getFragment(position);
						selectedListener.onSelected();

						if (position == 2) {
							// if user reads user center
							// content, disappear badge icon
							footerController.setBadgeVisible(2, false);
						}
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});

		footerController
				.setItemSelectedListener(new NLFooterController.ItemSelectedListener() {
					@Override
					public boolean onSelected(int index) {
						boolean isSelect = true;
						if ((index == 2 || index == 1)
								&& StringUtils.isEmpty(AppContext.instance
										.getLoginToken())) {
							startActivity(new Intent(MainActivity.this,
									LoginActivity.class));// 需要登录
							isSelect = false;
						} else {
							viewPager.setCurrentItem(index);
							// setCurrentItem on the page already shown does not fire
							// onPageSelected, so the forum page is notified directly here as well.
							if (index == 1) {
								getForumHomeFragment().onSelected();
							}
						}
						return isSelect;
					}
				});

		userInfoUpdatedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				UsersFragment usersFragments = getUsersFragment();
				// refresh users fragment when user info is updated
				usersFragments.onUserInfoUpdated();
			}

		};
		// Registered here and unregistered in onDestroy, so the receiver stays active while the
		// activity is stopped too.
		registerReceiver(userInfoUpdatedReceiver, new IntentFilter(
				"userInfoUpdated"));

		// a logged-in user exists: upload location and last login time
		if (AppContext.instance.getNewLoginUser() != null) {
			updateLocation();
			NLRequestUtil.updateLastLoginTime();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Fetches the server's Android version and compares it with the app's version code; when the
	 * server is ahead, a confirm dialog is shown whose click listener starts AppUpgradeService.
	 * Example: server "12", local 11 shows the dialog; server "11" or lower does nothing.
	 */
	public void checkVersion() {
		XQHttpClient.XQRequest request = XQHttpClient.XQRequest.create().setUrl(ServerUrls.getAndroidVersion())
				.setMethod("GET");
		XQHttpClient.StringResponseParser stringResponsePaser = new XQHttpClient.StringResponseParser();
		XQHttRequestTask<String> requestTask = new XQHttRequestTask<String>(
				stringResponsePaser);

		XQHttRequestTask.OnPostHandler<String> handler = new XQHttRequestTask.OnPostHandler<String>() {
			@Override
			public void onSuccess(XQHttpClient.Result<String> result) {
				removeLatestRequestTask();

				MessageResult messageResult = new GsonBuilder().create()
						.fromJson(result.getData(), MessageResult.class);
				if (messageResult.isSuccess()) {
					// Expects "version" as a JSON string such as "12", which the cast and parseInt
					// turn into 12.
					int server_version = Integer.parseInt((String) messageResult
							.getContent().get("version"));

					int local_version = ((AppContext) getApplicationContext())
							.getAppVersionCode();

					String message = (String) messageResult.getContent().get(
							"message");
					if (server_version > local_version) {
						String[] btnTxt = { "取消", "立马升级" };

						NLUIUtils.confirm(MainActivity.this, "升级", message,
								btnTxt, new View.OnClickListener() {

									@Override
									public void onClick(View arg0) {
										Intent updateIntent = new Intent(
												MainActivity.this,
												AppUpgradeService.class);
										startService(updateIntent);
									}
								});

					}
				} else {
					Log.d(MainActivity.class.getName(),
							"Fail to get latest android version");
				}
			}

			@Override
			public void onFailure(XQHttpClient.Result<String> result) {
				removeLatestRequestTask();
				Log.d(MainActivity.class.getName(),
						"Fail to get latest android version");
			}
		};

		requestTask.setOnPostHandler(handler);
		// Execute comes before the add; as long as the handler runs on the main thread, this
		// method finishes first, so the add always precedes the handler's removal.
		requestTask.execute(request);
		pendingRequestList.add(requestTask);
	}

	/**
	 * 上传最后的地址
	 */
	public void updateLocation() {
		// 获取最后地址
		String location = AppContext.instance.getLocation();

		// A null location skips the upload; no other value is filtered here.
		if (location != null) {
			NLRequestUtil.uploadLocation(location);
		}

	}

	/**
	 * Asks for notifications from the last 24 hours: since = now in ms minus 86,400,000, e.g.
	 * 1,000,000,000,000 gives 999,913,600,000. A non-empty "summary" shows the user-center badge
	 * and broadcasts "hasNotification" carrying the summary as JSON under "data".
	 */
	private void loadNotificationSummary() {
		XQHttpClient httpClient = new XQHttpClient();
		XQHttpClient.XQRequest request = XQHttpClient.XQRequest
				.create()
				.setUrl(ServerUrls.getMobileNotification())
				.addPara("token", AppContext.instance.getLoginToken())
				.addPara("since", "" + (new Date().getTime() - 24 * 3600 * 1000))
				.setMethod("GET");
		XQHttpClient.StringResponseParser stringResponsePaser = new XQHttpClient.StringResponseParser();
		XQHttRequestTask<String> requestTask = new XQHttRequestTask<String>(
				stringResponsePaser);

		XQHttRequestTask.OnPostHandler<String> handler = new XQHttRequestTask.OnPostHandler<String>() {
			@Override
			public void onSuccess(XQHttpClient.Result<String> result) {
				removeLatestRequestTask();
				String messageString = result.getData();
				MessageResult messageResult = new GsonBuilder().create()
						.fromJson(messageString, MessageResult.class);
				Map<String, Object> notificatonSummary = (Map<String, Object>) messageResult
						.getContent().get("summary");
				// A missing or empty summary changes nothing; the badge is only ever switched on
				// here.
				if (notificatonSummary != null
						&& notificatonSummary.size() > 0) {
					footerController.setBadgeVisible(2, true);
					Intent hasNotification = new Intent();
					hasNotification.setAction("hasNotification");
					hasNotification
							.putExtra("data", GsonUtil.toJSON(notificatonSummary));
					sendBroadcast(hasNotification);
				}
			}

			@Override
			public void onFailure(XQHttpClient.Result<String> result) {
				removeLatestRequestTask();
				Log.d(MainActivity.class.getName(),
						"Fail to get notification summary");
			}
		};

		requestTask.setOnPostHandler(handler);
		requestTask.execute(request);
		pendingRequestList.add(requestTask);

	}

	/**
	 * 获取未读消息数目
	 */
	@Deprecated
	private void loadUnreadMessage() {
		XQHttpClient httpClient = new XQHttpClient();
		XQHttpClient.XQRequest request = XQHttpClient.XQRequest
				.create()
				.setUrl(ServerUrls.getMessageAndBrowseMeCount())
				.addPara("token", AppContext.instance.getLoginToken())
				.setMethod("GET");
		XQHttpClient.StringResponseParser stringResponsePaser = new XQHttpClient.StringResponseParser();
		XQHttRequestTask<String> requestTask = new XQHttRequestTask<String>(
				stringResponsePaser);

		XQHttRequestTask.OnPostHandler<String> handler = new XQHttRequestTask.OnPostHandler<String>() {
			@Override
			public void onSuccess(XQHttpClient.Result<String> result) {
				removeLatestRequestTask();
				String messageString = result.getData();
				MessageResult messageResult = new GsonBuilder().create()
						.fromJson(messageString, MessageResult.class);
				// Gson reads JSON numbers into an untyped map as Double, hence the cast; intValue
				// truncates, so 3.0 becomes 3.
				int unreadMessageCount = ((Double) messageResult.getContent()
						.get("unread_message_count")).intValue();
				if (unreadMessageCount > 0) {
					footerController.setBadgeVisible(2, true);
				}
			}

			@Override
			public void onFailure(XQHttpClient.Result<String> result) {
				removeLatestRequestTask();
				Log.d(MainActivity.class.getName(), "Fail to get message count");
			}
		};

		requestTask.setOnPostHandler(handler);
		requestTask.execute(request);
		pendingRequestList.add(requestTask);

	}

	@Override
	protected void onNewIntent(Intent intent) {

		// Dispatches on the "from" extra; calling equalsIgnoreCase on the constant makes a missing
		// extra simply match nothing.
		String from = intent.getStringExtra("from");
		if ("message_monitor".equalsIgnoreCase(from)) {
			String notification_content = intent.getStringExtra("content");
			// A "message_monitor" intent shows the badge and hands the notification text to the
			// user-center page, then still falls through to the page reset below.
			footerController.setBadgeVisible(2, true);
			getUserCenterFragment().receiverNotification(notification_content);
		}

		/*
		 * after a successful login, notify the forum home and users fragments
		 */
		if ("login".equalsIgnoreCase(from)) {
			viewPager.setCurrentItem(0);
			getForumHomeFragment().onLoggedInSuccess();
			getUsersFragment().onLoggedInSuccess();
		} else {
			// Every branch returns to page 0, so any new intent lands on the users page.
			viewPager.setCurrentItem(0);
		}

		Log.d(MainActivity.class.getName(), "onNewIntent is from:" + from);
		super.onNewIntent(intent);
	}

	/**
	 * Index-to-page mapping follows PageAdaptor.getItem: 0 users, 1 forum home, 2 user center;
	 * each getter returns null until the pager has instantiated that page.
	 */
	private UserCenterFragment getUserCenterFragment() {
		return (UserCenterFragment) pageAdaptor.getFragment(2);
	}

	private UsersFragment getUsersFragment() {
		return (UsersFragment) pageAdaptor.getFragment(0);
	}

	private ForumHomeFragment getForumHomeFragment() {
		return (ForumHomeFragment) pageAdaptor.getFragment(1);
	}

	private boolean isForumHomeFragment(int index) {
		return index == 1;
	}

	private boolean isUsersFragment(int index) {
		return index == 0;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(userInfoUpdatedReceiver);
	}

	/**
	 * getItem only builds fresh fragments; instantiateItem records the fragment the pager actually
	 * uses, which after a state restore can be a restored instance rather than one getItem made.
	 */
	public class PageAdaptor extends FragmentStatePagerAdapter {
		Map<Integer, Fragment> fragmentMap = new Hashtable<Integer, Fragment>();

		public PageAdaptor(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions outside 0-2 yield null; getCount of 3 keeps the pager from asking for
			// them.
			Fragment fragment = null;
			if (position == 0) {
				fragment = new UsersFragment();
			} else if (position == 1) {
				fragment = new ForumHomeFragment();
			} else if (position == 2) {
				fragment = new UserCenterFragment();
			}
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container,
					position);
			// An entry is overwritten whenever the pager instantiates that position again, so it
			// tracks the latest instance.
			fragmentMap.put(position, fragment);
			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}

		public Fragment getFragment(int postion) {
			return fragmentMap.get(postion);
		}
	}

	/**
	 * 登录成功监听器
	 * 
	 */
	public interface LoggedInListener {
		/**
		 * onNewIntent calls a method of this name on the forum home and users pages after a
		 * "login" intent.
		 */
		public void onLoggedInSuccess();
	}
}
