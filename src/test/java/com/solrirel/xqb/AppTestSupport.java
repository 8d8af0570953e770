package com.solrirel.xqb;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrirel.xqb.util.ServerUrls;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stub.server.BackendServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the job tests: the backend replacement on a free port with the app pointed at it,
 * a login state of this test's own, and waiting for the app's requests, which run on AsyncTask threads.
 */
public abstract class AppTestSupport {

    protected BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start(0);
        ServerUrls.SERVER_IP = server.baseUrl();
        // AppConfig keeps the context of the first application it was given: give it this test's one.
        Field appConfig = AppConfig.class.getDeclaredField("appConfig");
        appConfig.setAccessible(true);
        appConfig.set(null, null);
        AppContext.instance.onCreate();
    }

    /**
     * Ends the case only once every request that its screens sent has answered and the reply is handled, replies
     * that send more included, so that nothing of one case reaches the next. The app's requests run one at a time
     * on AsyncTask's serial executor: a mark queued behind them ends after them.
     */
    @After
    public void stopBackend() throws Exception {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            FutureTask<Void> mark = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(mark);
            mark.get(10, TimeUnit.SECONDS);
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
        server.stop();
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The message of the latest alert, or null before any. */
    protected static String alert() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest == null ? null : String.valueOf(shadowOf(latest).getMessage());
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** A finger drag over the pull-to-refresh wrapper: upwards (at the end) or downwards (at the start). */
    protected static void pull(View wrapper, boolean up) {
        float from = up ? 300 : 20, to = up ? 20 : 300;
        long t = SystemClock.uptimeMillis();
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, from, 0));
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, to, 0));
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, to, 0));
    }

    /** Writes a small one-colour JPEG, as a camera or picker would hand back. */
    protected static File jpeg(File file, int colour) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A request to the backend as another client would send it; returns the parsed reply. */
    protected JsonObject call(String method, String path, String... params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            query.append(query.length() == 0 ? "" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        boolean get = method.equals("GET");
        URL url = new URL(server.baseUrl() + path + (get && query.length() > 0 ? "?" + query : ""));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        if (!get) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(query.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return JsonParser.parseString(body.toString("UTF-8")).getAsJsonObject();
        }
    }

    /** Registers a member and returns its login token. */
    protected String register(String phone, String nick, String sex) throws Exception {
        return call("POST", "/mb/api/register", "phone", phone, "password", "secret", "platform", "Android",
                "nick", nick, "sex", sex, "email", phone + "@example.com")
                .getAsJsonObject("content").get("token").getAsString();
    }

    /** Logs the app in as the member, storing the token and account as LoginActivity does. */
    protected void logIn(String phone) throws Exception {
        JsonObject content = call("POST", "/mb/api/login", "phone", phone, "password", "secret")
                .getAsJsonObject("content");
        AppContext.instance.setLoginToken(content.get("token").getAsString());
        AppContext.instance.saveUser(content.get("account").getAsString());
    }
}
