/*
 * The entry screen after the splash; each of its three buttons opens MainActivity and finishes
 * this screen. When AppContext returns a logged-in user, onCreate calls loadMyInfo to refresh that
 * user's account from the server. On every launch it also posts a start-app monitor log as JSON:
 * the user id and nick when present, the channel, and SDK level with device model. deserializeData
 * builds a Gson whose Map handling turns the response's "account" entry into a User.
 */
package com.solrirel.xqb;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solrirel.xqb.bean.User;
import com.solrirel.xqb.forum.NLActivity;
import com.solrirel.xqb.gson.DateTypeAdapter;
import com.solrirel.xqb.gson.MapDeserializer;
import com.solrirel.xqb.util.NLRequestUtil;
import com.solrirel.xqb.util.ServerUrls;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class StartActivity extends NLActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xqb_activity_start);

        Button login = (Button) findViewById(R.id.nl_start_login);
        Button register = (Button) findViewById(R.id.nl_start_register);
        Button enter = (Button) findViewById(R.id.nl_start_enter);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent loginIntent = new Intent(StartActivity.this, MainActivity.class);
                startActivity(loginIntent);
                finish();
            }
        });

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent loginIntent = new Intent(StartActivity.this, MainActivity.class);
                startActivity(loginIntent);
                finish();
            }
        });
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent loginIntent = new Intent(StartActivity.this, MainActivity.class);
                startActivity(loginIntent);
                finish();
            }
        });

        // A null user means nobody is logged in. In that case there is no profile request and the
        // log carries no user fields.
        User loggedUser = AppContext.instance.getNewLoginUser();
        if (loggedUser != null) {
            loadMyInfo();
        }

        Map<String, String> logInfo = new HashMap<>();
        if(loggedUser != null){
            logInfo.put("userId", loggedUser.getId()+"");
            logInfo.put("userName", loggedUser.getNick());
        }
        logInfo.put("channel", AppContext.instance.getChannel());
        // For example, SDK level 30 on a model named X is logged as "30/X".
        logInfo.put("androidOSVersion", Build.VERSION.SDK_INT + "/"+Build.MODEL);

        NLRequestUtil.postMonitorLog(Constants.monitor_log_startApp, new GsonBuilder().create().toJson(logInfo));
    }

    /**
     * Sends a GET with the login token. When the result reports success, the returned account is
     * saved through AppContext. Failures are ignored, so the stored user stays as it was.
     */
    private void loadMyInfo() {
        AppContext appContext = (AppContext) getApplicationContext();
        XQHttpClient.XQRequest request = XQHttpClient.XQRequest.create()
                .setUrl(ServerUrls.myInfo())
                .addPara("token", appContext.getLoginToken())
                .setMethod("GET");
        XQHttpClient.StringResponseParser stringResponsePaser = new XQHttpClient.StringResponseParser();
        XQHttRequestTask<String> requestTask = new XQHttRequestTask<>(stringResponsePaser);
        XQHttRequestTask.OnPostHandler<String> handler = new XQHttRequestTask.OnPostHandler<String>() {
            @Override
            public void onSuccess(XQHttpClient.Result<String> result) {
                MessageResult messageResult = deserializeData(result.getData());
                if (messageResult.isSuccess()) {
                    // The cast holds because deserializeData registered the User type for the
                    // "account" key.
                    User user = (User) messageResult.getContent().get("account");
                    AppContext.instance.saveUser(user);
                }
            }

            @Override
            public void onFailure(XQHttpClient.Result<String> result) {
            }
        };
        requestTask.setOnPostHandler(handler);
        requestTask.execute(request);
    }

    /**
     * The MapDeserializer is told that "account" holds a User and that Date values go through
     * DateTypeAdapter. Registering it for Map.class makes Gson use it for Map values inside
     * MessageResult, such as the one getContent returns.
     */
    private MessageResult deserializeData(String data) {
        MapDeserializer mapDeserializer = new MapDeserializer();
        Type type = new TypeToken<User>() {
        }.getType();
        mapDeserializer
                .setType("account", type)
                .registerDeserialize(Date.class, new DateTypeAdapter());
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Map.class, mapDeserializer)
                .create();
        MessageResult messageResult = gson.fromJson(data, MessageResult.class);
        return messageResult;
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
