/*
 * Collects phone, password, nickname and sex for step two of registration and submits them to the
 * register endpoint. Input checks run first, and the first failure shows a toast and stops. A
 * passing form shows a progress dialog, builds a POST request and runs it through XQHttRequestTask
 * with a string parser. On a successful reply the login token and account are stored in AppContext
 * and MainActivity is started; a server-reported error or a transport failure is shown in an
 * alert.
 */
package com.solrirel.xqb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solrirel.xqb.common.StringUtils;
import com.solrirel.xqb.util.NLRequestUtil;
import com.solrirel.xqb.util.NLUIUtils;
import com.solrirel.xqb.util.ServerUrls;

public class RegisterStep2Fragment extends Fragment {

	/**
	 * Uses registerActivity, which is set only once onAttach has run.
	 */
	public void toast(String msg) {
		NLUIUtils.showToast(registerActivity, msg);
	}

	private RegisterActivity registerActivity;

	private EditText phone;
	private EditText nickView;
	private EditText password;
	private RadioButton sexMaleRadioBtn;
	private RadioButton sexFemaleRadioBtn;
	private Button okBtn;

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
		// The host must be a RegisterActivity; attaching sets the title for step 2.
		registerActivity = (RegisterActivity) activity;
		registerActivity.onFragmentAttaced(2);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final ViewGroup fragmentRootView = (ViewGroup) inflater.inflate(
				R.layout.nl_fragment_register_step2, null);
		phone = (EditText) fragmentRootView
				.findViewById(R.id.nl_register_step2_phone);
		password = (EditText) fragmentRootView
				.findViewById(R.id.nl_register_step2_password);
		nickView = (EditText) fragmentRootView
				.findViewById(R.id.nl_register_nick);
		sexMaleRadioBtn = (RadioButton) fragmentRootView
				.findViewById(R.id.nl_register_sex_male);
		sexFemaleRadioBtn = (RadioButton) fragmentRootView
				.findViewById(R.id.nl_register_sex_female);
		okBtn = (Button) fragmentRootView
				.findViewById(R.id.nl_register_step2_ok_btn);

		// Each tap runs the full check-and-submit sequence again.
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});
		return fragmentRootView;
	}

	private void submit() {
		// Text is read once here, so edits made while the request is in flight do not change what
		// was sent.
		final String phoneStr = phone.getText().toString();
		final String passwordStr = password.getText().toString();
		String nick = nickView.getText().toString();

		// Checks run in order: empty phone, invalid phone, empty nickname, then no sex selected.
		if (StringUtils.isEmpty(phoneStr)) {
			toast("手机号不能为空");
			return;
		} else if (!StringUtils.isMobileNum(phoneStr)) {
			toast("手机号不合法");
			return;
		} else if (StringUtils.isEmpty(nick)) {
			toast("昵称不能为空");
			return;
		} else if (!sexMaleRadioBtn.isChecked()
				&& !sexFemaleRadioBtn.isChecked()) {
			toast("请选择性别");
			return;
		} else {
			// Reaching this branch means one radio button is checked, so if male is not checked
			// the value falls back to "女".
			String sex = sexMaleRadioBtn.isChecked() ? "男" : "女";

			final Dialog dialog = NLUIUtils.showMessage(registerActivity,
					"注册中......");
			dialog.show();

			// The request adds fixed "platform" and "email" values to the user's fields.
			XQHttpClient.XQRequest request = XQHttpClient.XQRequest.create().setUrl(ServerUrls.register())
					.addPara("phone", phoneStr).addPara("password", passwordStr)
					.addPara("platform", "Android").addPara("nick", nick)
					.addPara("sex", sex).addPara("email", "faked@sohu.com")
					.setMethod("POST");

			// Captured before the request starts so the callbacks can store the login state.
			final AppContext appContext = (AppContext) registerActivity
					.getApplicationContext();

			// The parser passes the raw response body string to the handler.
			XQHttpClient.StringResponseParser stringResponsePaser = new XQHttpClient.StringResponseParser();
			XQHttRequestTask<String> requestTask = new XQHttRequestTask<String>(
					stringResponsePaser);
			XQHttRequestTask.OnPostHandler<String> handler = new XQHttRequestTask.OnPostHandler<String>() {
				@Override
				public void onSuccess(XQHttpClient.Result<String> result) {
					// The progress dialog is closed first on both success and failure.
					dialog.dismiss();
					Gson gson = new GsonBuilder().create();
					// The body is JSON for MessageResult, whose content map carries "token" and
					// "account" as strings.
					MessageResult messageResult = gson.fromJson(
							result.getData(), MessageResult.class);
					if (messageResult.isSuccess()) {
						toast("注册成功");
						String token = (String) messageResult.getContent().get(
								"token");
						String accountString = (String) messageResult
								.getContent().get("account");
						// The token is stored first, then the flag marking the profile as
						// incomplete, then the account.
						appContext.setLoginToken(token);
						appContext
								.setProperty("userInfoComplete", "false");
						appContext.saveUser(accountString);
						
						Intent mainActivityIntent = new Intent(registerActivity,
								MainActivity.class);
						// MainActivity is started from the host activity, and the monitor log
						// records the registered phone number afterwards.
						startActivity(mainActivityIntent);
						NLRequestUtil.postMonitorLog(Constants.monitor_log_register, phoneStr);
					} else {
						NLUIUtils.alert(registerActivity,
								messageResult.getMessage());
					}
				}

				@Override
				public void onFailure(XQHttpClient.Result<String> result) {
					// A transport failure gets a generic network-problem alert instead of a server
					// message.
					dialog.dismiss();
					NLUIUtils.alert(
							registerActivity,
							AppContext.instance
									.getString(R.string.nl_possible_network_problem));
				}
			};
			// The handler is attached before execute so it is in place when the request completes.
			requestTask.setOnPostHandler(handler);
			requestTask.execute(request);
		}
	}
}
