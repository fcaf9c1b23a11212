/*
 * Checks the running server end to end. It checks that the database file is copied into storage
 * and reads the same after a close and reopen. It checks that the index page is served at the
 * root. It checks that a preflight from the server's own origin is answered and a POST from
 * another origin is refused without running it.
 */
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
import java.nio.file.Files;
import java.nio.file.Paths;

public class ControlTest extends HttpCase {
    private static final String SETTINGS = "SELECT name, config FROM settings";

    @Test
    public void opensTheCopiedDatabaseAndOpensAgainAfterClose() throws Exception {
        // data.db must already be under storage once the base class has opened Control.
        assertTrue(new File(Storage.getPath() + "data.db").isFile());
        JSONArray rows = (JSONArray) msg(true, "sqlite_query", SETTINGS);
        assertEquals("protocol", rows.getJSONObject(0).getString("name"));
        assertEquals("rtu", rows.getJSONObject(0).getJSONObject("config").getString("xy"));

        // Reopening must find the same file and give equal rows.
        Control.close();
        Control.open(activity, true);
        assertEquals(rows, msg(true, "sqlite_query", SETTINGS));
    }

    @Test
    public void servesIndexHtmlAtRoot() throws Exception {
        HttpURLConnection connection = connect("GET", "/");
        String page = read(connection);
        assertEquals("text/html", connection.getContentType());
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/html/index.html")), StandardCharsets.UTF_8), page);
    }

    @Test
    public void answersCorsForItsOwnPagesOnly() throws Exception {
        // A raw socket lets the test send exactly these Host and Origin headers.
        String reply = raw("OPTIONS /request HTTP/1.1\r\nHost: board:15923\r\nOrigin: http://board:15923\r\n\r\n");
        assertTrue(reply, reply.startsWith("HTTP/1.1 200"));
        assertTrue(reply, reply.contains("Access-Control-Allow-Origin: http://board:15923\r\n"));
        assertTrue(reply, reply.contains("Access-Control-Allow-Headers: *\r\n"));
        assertTrue(reply, reply.contains("Access-Control-Allow-Methods: *\r\n"));

        String body = "{\"cmd\":\"sqlite_exec\",\"data\":\"DELETE FROM settings\"}";
        reply = raw("POST /request HTTP/1.1\r\nHost: board:15923\r\nOrigin: http://app\r\nContent-Type: text/plain\r\n"
                + "Content-Length: " + body.length() + "\r\n\r\n" + body);
        // The refused POST carried a DELETE. The settings row still being there shows that the
        // DELETE never ran.
        assertTrue(reply, reply.startsWith("HTTP/1.1 403") && !reply.contains("Access-Control-Allow-Origin"));
        assertEquals("protocol", msg(true, "sqlite_queryValue", "SELECT name FROM settings"));
    }

    private static String raw(String request) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 15923)) {
            // Connection: close goes before the blank line so the server ends the connection and
            // readAllBytes can return.
            socket.getOutputStream().write((request.replace("\r\n\r\n", "\r\nConnection: close\r\n\r\n")).getBytes(StandardCharsets.UTF_8));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
