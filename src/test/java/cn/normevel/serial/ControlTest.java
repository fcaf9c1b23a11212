package cn.normevel.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.normevel.serial.utils.Storage;

import com.alibaba.fastjson.JSONArray;

import org.junit.Test;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ControlTest extends HttpCase {
    private static final String SETTINGS = "SELECT name, config FROM settings";

    @Test
    public void opensTheCopiedDatabaseAndOpensAgainAfterClose() throws Exception {
        assertTrue(new File(Storage.getPath() + "data.db").isFile());
        JSONArray rows = (JSONArray) msg(true, "sqlite_query", SETTINGS);
        assertEquals("protocol", rows.getJSONObject(0).getString("name"));
        assertEquals("rtu", rows.getJSONObject(0).getJSONObject("config").getString("xy"));

        Control.close();
        Control.open(activity, true);
        assertEquals(rows, msg(true, "sqlite_query", SETTINGS));
    }

    @Test
    public void servesIndexHtmlAtRoot() throws Exception {
        HttpURLConnection connection = connect("GET", "/");
        String page = read(connection);
        assertEquals("text/html", connection.getContentType());
        assertTrue(page, page.contains("<h1>serialServer</h1>"));
    }

    @Test
    public void answersPreflightWithCorsHeaders() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 15923)) {
            socket.getOutputStream().write(("OPTIONS /request HTTP/1.1\r\nHost: board\r\nOrigin: http://app\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
            assertTrue(reply, reply.startsWith("HTTP/1.1 200"));
            assertTrue(reply, reply.contains("Access-Control-Allow-Origin: http://app\r\n"));
            assertTrue(reply, reply.contains("Access-Control-Allow-Headers: *\r\n"));
            assertTrue(reply, reply.contains("Access-Control-Allow-Methods: *\r\n"));
        }
    }
}
