/*
 * Keeps the app's login state for the whole process. onCreate publishes the instance in a static
 * field and gets the AppConfig that every token and property accessor delegates to. The account is
 * cached in memory as a User and persisted as JSON under one property key: saveUser writes both,
 * logout clears the cache, the token and the key, and getLoginUser builds the legacy OldUser view
 * from it. The asset, version-code and location helpers log and return null or 0 instead of
 * throwing.
 */
package com.solrirel.xqb;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.solrirel.xqb.bean.User;
import com.solrirel.xqb.common.FileUtils;
import com.solrirel.xqb.util.CommonUtil;
import com.solrirel.xqb.util.GsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Application object: login token, stored account and properties, kept through AppConfig.
 */
public class AppContext extends Application {

    public static final String TAG = AppContext.class.getSimpleName();

    /**
     * Property key of the logged-in account, stored as its JSON.
     */
    private static final String KEY_LOGIN_USER = "login.user";

    /**
     * Set in onCreate, so it is null until the Application exists; NewMessageMonitorService reads
     * it directly to get the token.
     */
    public static AppContext instance;

    private AppConfig appConfig;

    /**
     * Memory cache of the stored account; saveUser and logout keep it in step with the login.user
     * property.
     */
    private User loginUser;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appConfig = AppConfig.getAppConfig(this);
    }

    public String getLoginToken() {
        return appConfig.getAccessToken();
    }

    public void setLoginToken(String token) {
        appConfig.setAccessToken(token);
    }

    public String getProperty(String key) {
        return appConfig.get(key);
    }

    public void setProperty(String key, String value) {
        appConfig.set(key, value);
    }

    /**
     * The logged-in account, read from disk the first time; null when logged out.
     */
    public User getNewLoginUser() {
        // The cache is filled only when stored JSON exists, so while logged out the property is
        // looked up again on every call.
        if (loginUser == null) {
            String json = getProperty(KEY_LOGIN_USER);
            if (json != null) {
                loginUser = GsonUtil.GSON.fromJson(json, User.class);
            }
        }
        return loginUser;
    }

    public void saveUser(User user) {
        loginUser = user;
        // Memory and the stored JSON are updated together, so a new process, where loginUser
        // starts null, reads back the same account.
        setProperty(KEY_LOGIN_USER, GsonUtil.toJSON(user));
    }

    public void saveUser(String accountJson) {
        saveUser(GsonUtil.GSON.fromJson(accountJson, User.class));
    }

    public void logout() {
        loginUser = null;
        appConfig.removeAccessToken();
        appConfig.remove(KEY_LOGIN_USER);
    }

    /**
     * The legacy view of the logged-in account; null when logged out.
     */
    public OldUser getLoginUser() {
        User user = getNewLoginUser();
        if (user == null) {
            return null;
        }
        OldUser oldUser = new OldUser();
        // An Integer id becomes its decimal text, e.g. 42 -> "42"; a missing id stays null rather
        // than the text "null".
        oldUser.userId = user.getId() == null ? null : user.getId().toString();
        // The legacy screens show the forum identity: forum nick, and the forum portrait's file
        // name under /img/portrait/.
        oldUser.nick = user.getForumNick();
        // getFileName keeps what follows the last '/', e.g. "/img/portrait/a1.jpg" -> "a1.jpg"; an
        // empty path gives "".
        oldUser.portrait = user.getForumPortraitInfo() == null ? null
                : FileUtils.getFileName(user.getForumPortraitInfo().getPath());
        // The account's address names its community (小区).
        oldUser.xiaoQuName = user.getAddress();
        return oldUser;
    }

    public String getFromAssets(String fileName) {
        try {
            InputStream in = getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 4 KB chunks until read returns -1, then decodes all bytes at once as
            // UTF-8, so a multibyte character split between chunks stays whole.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.w(TAG, e);
            return null;
        }
    }

    public int getAppVersionCode() {
        try {
            // Flags 0 asks for no optional package details; only versionCode is read.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e);
            // 0 is returned when the package lookup fails.
            return 0;
        }
    }

    public String getChannel() {
        return (String) CommonUtil.getApplicationMetaData(this, "channel");
    }

    /**
     * Last known location as "longitude,latitude"; null when there is none or no permission.
     */
    public String getLocation() {
        try {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // getProviders(true) lists only enabled providers, and the first one with a cached fix
            // wins; no new fix is requested. E.g. longitude 116.4 and latitude 39.9 give
            // "116.4,39.9".
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    return location.getLongitude() + "," + location.getLatitude();
                }
            }
        } catch (SecurityException e) {
            // Without location permission the lookup throws SecurityException, which is logged
            // before the method falls through to null.
            Log.w(TAG, e);
        }
        return null;
    }
}
