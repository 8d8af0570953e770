/*
 * Login screen: it reads phone and password, checks that both are non-empty, and posts them to the
 * login URL through XQHttRequestTask with a string parser. On a success reply the JSON is parsed
 * into MessageResult. Its token, account and userInfoComplete values are stored in AppContext, and
 * then MainActivity starts and this activity finishes. The task goes into the inherited
 * pendingRequestList and is removed in either callback. The tip with an inline register link is
 * shown only when the launching intent's whyToLogin extra is noAccessRight.
 */
package com.solrirel.xqb;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solrirel.xqb.XQHttRequestTask.OnPostHandler;
import com.solrirel.xqb.XQHttpClient.Result;
import com.solrirel.xqb.XQHttpClient.StringResponseParser;
import com.solrirel.xqb.XQHttpClient.XQRequest;
import com.solrirel.xqb.common.StringUtils;
import com.solrirel.xqb.forum.NLActivity;
import com.solrirel.xqb.util.NLRequestUtil;
import com.solrirel.xqb.util.NLUIUtils;
import com.solrirel.xqb.util.ServerUrls;

/**
 * 登陆Activity
 * 
 */
public class LoginActivity extends NLActivity {

    private EditText phoneEditText = null;
    private EditText passwordEditText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nl_activity_login);
        // The extra may be absent; calling equalsIgnoreCase on the literal keeps a null value from
        // throwing and just hides the tip.
        String whyToLogin = getIntent().getStringExtra("whyToLogin");
        phoneEditText = (EditText) findViewById(R.id.nl_login_phone);
        passwordEditText = (EditText) findViewById(R.id.nl_login_password);
        TextView tipView = (TextView) findViewById(R.id.nl_login_tip_view);
        if ("noAccessRight".equalsIgnoreCase(whyToLogin)) {
            tipView.setVisibility(View.VISIBLE);
        } else {
            tipView.setVisibility(View.GONE);
        }
        String tip =
                "肝友爱是乙友的世外桃源，禁止不相关的人进入，所有的战友会员，必须严格认证。如果你没有账号，请赶快";
        // setText comes first and the span and tail are appended after it, so the link sits inside
        // the sentence before the closing 吧!.
        tipView.setText(tip);
        SpannableString spStr = new SpannableString(" 注册 ");
        // The span covers the whole padded " 注册 " string, from 0 to its length of four characters.
        spStr.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.nl_link_color));
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                Intent registerIntent =
                        new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(registerIntent);
            }
        }, 0, " 注册 ".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipView.append(spStr);
        tipView.append("吧!");
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        tipView.setMovementMethod(LinkMovementMethod.getInstance());
        Button loginBtn = (Button) findViewById(R.id.nl_login_btn);
        // A second route to RegisterActivity that does not depend on the tip, which is hidden
        // unless whyToLogin is noAccessRight.
        TextView toRegister = (TextView) findViewById(R.id.nl_login_to_register);
        toRegister.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent registerIntent =
                        new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(registerIntent);
            }
        });
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action submits; other actions return false so their default
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // hide the keyboard
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before submitting, so it does not cover the progress
                    // dialog or toasts.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    submitLogin();
                    handled = true;
                }
                return handled;
            }
        });
        loginBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                submitLogin();
            }
        });
    }

    /**
     * Validation stops at the first empty field, phone before password, with a long toast; the
     * request starts only when both are non-empty.
     */
    private void submitLogin() {
        final AppContext appContext = (AppContext) getApplicationContext();
        final String phone = phoneEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        if (StringUtils.isEmpty(phone)) {
            Toast toast = Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_LONG);
            toast.show();
        } else if (StringUtils.isEmpty(password)) {
            Toast toast = Toast.makeText(this, "密码不能为空", Toast.LENGTH_LONG);
            toast.show();
        } else {
            // The dialog is shown before the task starts and is dismissed in both callbacks, so it
            // always closes once a reply or failure arrives.
            final Dialog dialog = NLUIUtils.showMessage(LoginActivity.this, "登陆中......");
            dialog.show();
            XQRequest request =
                    XQRequest.create().setUrl(ServerUrls.lognURL()).addPara("phone", phone)
                            .addPara("password", password).setMethod("POST");
            StringResponseParser stringResponsePaser =
                    new XQHttpClient.StringResponseParser();
            XQHttRequestTask<String> requestTask =
                    new XQHttRequestTask<String>(stringResponsePaser);
            OnPostHandler<String> handler = new OnPostHandler<String>() {
                public void onSuccess(Result<String> result) {
                    // Both callbacks remove the task and close the dialog, so neither is left
                    // behind whatever the outcome.
                    removeLatestRequestTask();
                    dialog.dismiss();
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    Gson gson = gsonBuilder.create();
                    MessageResult messageResult =
                            gson.fromJson(result.getData(), MessageResult.class);
                    if (messageResult.isSuccess()) {
                        // The content values are cast directly: token and account must be strings
                        // and userInfoComplete a Boolean, or a ClassCastException is thrown; a
                        // missing userInfoComplete makes toString throw NullPointerException.
                        String token = (String) messageResult.getContent().get("token");
                        String accountString = (String) messageResult.getContent().get("account");
                        Boolean userInfoComplete = (Boolean) messageResult.getContent().get("userInfoComplete");
                        // All three values are stored before MainActivity is started.
                        appContext.setLoginToken(token);
                        appContext.setProperty("userInfoComplete", userInfoComplete.toString());
                        appContext.saveUser(accountString);
                        Intent mainActivityIntent = new Intent(LoginActivity.this, MainActivity.class);
                        mainActivityIntent.putExtra("from", "login");
                        startActivity(mainActivityIntent);
                        NLRequestUtil.postMonitorLog(Constants.monitor_log_login, phone);
                        // finish takes the login screen off the back stack, so going back from
                        // MainActivity does not return here.
                        LoginActivity.this.finish();
                    } else {
                        // A reply that arrives but reports no success is shown as a wrong phone or
                        // password.
                        NLUIUtils.alert(LoginActivity.this, "手机或者密码错误");
                    }
                }

                @Override
                public void onFailure(Result<String> result) {
                    // onFailure covers requests that got no usable reply, so the message asks the
                    // user to check the network.
                    removeLatestRequestTask();
                    dialog.dismiss();
                    NLUIUtils.alert(LoginActivity.this, "请检查您的网络");
                }
            };
            requestTask.setOnPostHandler(handler);
            requestTask.execute(request);
            // The task is added to pendingRequestList after execute; removeLatestRequestTask in
            // the callbacks takes it out again.
            pendingRequestList.add(requestTask);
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
}
