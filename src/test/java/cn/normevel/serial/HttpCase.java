package cn.normevel.serial;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Starts the library as an app does and talks to it over HTTP, as a client that doesn't ask for gzip. */
@RunWith(RobolectricTestRunner.class)
public abstract class HttpCase {
    /**
     * The current test's activity, used by subclasses to reach its system services.
     */
    protected Activity activity;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Control.open(activity, true);
    }

    @After
    public void stop() {
        Control.close();
    }

    protected static HttpURLConnection connect(String method, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:15923" + path).openConnection();
        connection.setRequestMethod(method);
        // The 10-second read timeout makes a hung server fail the test instead of blocking it. No
        // connect timeout is set.
        connection.setReadTimeout(10000);
        return connection;
    }

    protected static String read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            // getInputStream throws IOException on a 4xx or 5xx status, so an error reply fails
            // here instead of being parsed.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected static JSONObject post(String cmd, Object data) throws IOException {
        JSONObject request = new JSONObject();
        request.put("cmd", cmd);
        request.put("data", data);
        HttpURLConnection connection = connect("POST", "/request");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
        connection.getOutputStream().write(request.toJSONString().getBytes(StandardCharsets.UTF_8));
        return JSON.parseObject(read(connection));
    }

    /** The answer's msg, after checking its code: 200 when ok, else 101. */
    protected static Object msg(boolean ok, String cmd, Object data) throws IOException {
        JSONObject answer = post(cmd, data);
        // The whole answer is the assertion message, so a wrong code shows what came back.
        assertEquals(answer.toJSONString(), ok ? 200 : 101, answer.getIntValue("code"));
        return answer.get("msg");
    }
}
