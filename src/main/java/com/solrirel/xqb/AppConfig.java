/*
 * Keeps settings such as the cookie and access token in a Properties file named config, inside the
 * app-private directory returned by getDir("config"). A single shared instance is created lazily
 * and keeps the context from the first call. Every set or remove reads the whole file, changes the
 * copy in memory and rewrites the file. A missing or unreadable file reads as an empty Properties.
 */
package com.solrirel.xqb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * 应用程序配置类：用于保存用户相关信息及设置
 */
public class AppConfig {

    /**
     * Resolved once at class load from external storage; it ends with a separator, so a file name
     * can be appended directly.
     */
    @SuppressLint("NewApi")
    public final static String DEFAULT_SAVE_IMAGE_PATH = Environment.getExternalStorageDirectory()
            + File.separator + "newlove"
            + File.separator;

    public final static String CONF_COOKIE = "cookie";
    public final static String CONF_APP_UNIQUEID = "APP_UNIQUEID";

    public final static String CONF_VOICE = "perf_voice";
    public final static String CONF_CHECKUP = "perf_checkup";
    public final static String CONF_FOLDER = "newlove";
    private final static String APP_CONFIG = "config";

    public final static String CONF_ACCESSTOKEN = "token";

    private Context mContext;

    private static AppConfig appConfig;

    /**
     * Not synchronized; the context from the first call is kept and contexts passed later are
     * ignored.
     */
    public static AppConfig getAppConfig(Context context) {
        if (appConfig == null) {
            appConfig = new AppConfig();
            appConfig.mContext = context;
        }
        return appConfig;
    }

    /**
     * Returns the default shared preferences, which are separate from the config file that the
     * instance methods use.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp;
    }

    public String getCookie() {
        return get(CONF_COOKIE);
    }

    public void setAccessToken(String accessToken) {
        set(AppConfig.CONF_ACCESSTOKEN, accessToken);
    }

    public String getAccessToken() {
        return get(CONF_ACCESSTOKEN);
    }

    public void removeAccessToken() {
        remove(CONF_ACCESSTOKEN);
    }

    public String get(String key) {
        Properties props = get();
        // Gives null when the key is absent, including when the file could not be read.
        return (props != null) ? props.getProperty(key) : null;
    }

    /**
     * If opening fails, fis stays null and the close in finally throws, which its own empty catch
     * swallows, so callers get the empty props.
     */
    public Properties get() {
        FileInputStream fis = null;
        Properties props = new Properties();
        try {
            // 读取app_config目录下的config
            File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
            fis = new FileInputStream(dirConf.getPath() + File.separator + APP_CONFIG);

            props.load(fis);
        } catch (Exception e) {
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
        return props;
    }

    /**
     * Overwrites the whole file with p; errors are only printed, so a failed write is not seen by
     * callers.
     */
    private void setProps(Properties p) {
        FileOutputStream fos = null;
        try {
            // 把config建在(自定义)app_config的目录下
            File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
            File conf = new File(dirConf, APP_CONFIG);
            fos = new FileOutputStream(conf);

            p.store(fos, null);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Merges ps over the stored values: with stored {a=1, b=2} and ps {b=3}, the file ends as
     * {a=1, b=3}.
     */
    public void set(Properties ps) {
        Properties props = get();
        props.putAll(ps);
        setProps(props);
    }

    public void set(String key, String value) {
        Properties props = get();
        // Properties.setProperty throws NullPointerException for a null key or value, and nothing
        // is written then.
        props.setProperty(key, value);
        setProps(props);
    }

    /**
     * Keys that are absent are skipped, and the file is rewritten even when nothing changed.
     */
    public void remove(String... key) {
        Properties props = get();
        for (String k : key)
            props.remove(k);
        setProps(props);
    }

}
