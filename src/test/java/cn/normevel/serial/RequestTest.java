/*
 * Calls each request command over HTTP and checks its answer. The commands cover SQL exec and the
 * three query forms, file write, read and info under storage, CSV export of temperatures between
 * two times, vibration, board address and serial ports, and clock setting. It also checks the
 * messages that come back with code 101.
 */
package cn.normevel.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;

import cn.normevel.serial.utils.Storage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;

public class RequestTest extends HttpCase {

    @Test
    public void sqliteExecThenQueries() throws Exception {
        msg(true, "sqlite_exec", "INSERT INTO names (id, name) VALUES (7, 'T1')");
        // Query values come back as strings, so the inserted id 7 reads as "7".
        assertEquals(JSONArray.parse("[{\"id\":\"7\",\"name\":\"T1\"}]"), msg(true, "sqlite_query", "SELECT id, name FROM names"));
        assertEquals(JSONObject.parse("{\"id\":\"7\",\"name\":\"T1\"}"), msg(true, "sqlite_queryRow", "SELECT id, name FROM names"));
        // queryValue gives the first selected column, so listing name before id returns T1.
        assertEquals("T1", msg(true, "sqlite_queryValue", "SELECT name, id FROM names"));
    }

    @Test
    public void fileWriteReadAndInfo() throws Exception {
        JSONObject data = new JSONObject();
        data.put("path", "notes/a.txt");
        data.put("content", "温度 21");
        // The answer is the absolute path, with the relative path resolved under storage.
        assertEquals(new File(Storage.getPath(), "notes/a.txt").getAbsolutePath(), msg(true, "file_write", data));
        assertEquals("温度 21", msg(true, "file_read", "notes/a.txt"));
        // The length is in bytes. 温度 is two three-byte UTF-8 characters, plus a space and "21": 6
        // + 1 + 2 = 9.
        assertEquals(9, ((JSONObject) msg(true, "file_info", "notes/a.txt")).getIntValue("length"));
    }

    @Test
    public void excelExportsTempsBetweenTwoTimes() throws Exception {
        File csv = new File(Storage.getPath(), "output/data.csv");
        msg(true, "sqlite_exec", "INSERT INTO names (id, name) VALUES (1, 'T1'), (2, 'T2')");
        msg(true, "sqlite_exec", "INSERT INTO temps (names_id, temp, time) VALUES "
                + "(1, 20.5, '2026-01-01 08:00:00'), (2, 21.5, '2026-01-01 08:00:00'), "
                + "(1, 22.5, '2026-01-01 09:00:00'), (2, 23.5, '2026-01-01 09:00:00'), (1, 30.5, '2026-01-02 08:00:00')");
        JSONObject data = new JSONObject();
        data.put("time1", "2026-01-01 00:00:00");
        data.put("time2", "2026-01-01 23:59:59");
        assertEquals(csv.getAbsolutePath(), msg(true, "excel_0x01", data));
        // The 30.5 reading falls on the next day, outside time1 and time2, so it is left out. The
        // expected CSV has a column per name, a row per time, and no final newline.
        assertEquals("时间,T1,T2\n2026-01-01 08:00:00,20.5,21.5\n2026-01-01 09:00:00,22.5,23.5",
                new String(Files.readAllBytes(csv.toPath()), "UTF-8"));
    }

    @Test
    public void beepVibratesFiftyMilliseconds() throws Exception {
        msg(true, "beep", null);
        // The Robolectric shadow records the last vibration length.
        assertEquals(50, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void boardIpAndSerialPorts() throws Exception {
        // The address must be dotted IPv4, not loopback, and must belong to one of this machine's
        // interfaces.
        InetAddress address = InetAddress.getByName((String) msg(true, "get_ip", null));
        assertTrue(address.getHostAddress().matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
        assertTrue(!address.isLoopbackAddress());
        assertNotNull(NetworkInterface.getByInetAddress(address));
        // Each listed path must be an existing file under /dev. An empty list also passes.
        for (Object path : (JSONArray) msg(true, "get_serial", null)) {
            assertTrue((String) path, ((String) path).startsWith("/dev/") && new File((String) path).exists());
        }
    }

    @Test
    public void setTimeMovesTheClockForwardOnly() throws Exception {
        // The test expects uptime to reach the time it set forward, and a later move back to fail
        // with the clock message.
        msg(true, "set_time", 1800000000000L);
        assertTrue(SystemClock.uptimeMillis() >= 1800000000000L);
        assertEquals("设置时间失败", msg(false, "set_time", 1700000000000L));
    }

    @Test
    public void errorsComeBackWithCode101() throws Exception {
        assertTrue(((String) msg(false, "sqlite_exec", "INSERT INTO nowhere VALUES (1)")).contains("no such table"));
        assertEquals("没有行数据", msg(false, "sqlite_queryRow", "SELECT name FROM names"));
        assertEquals("文件不存在", msg(false, "file_read", "missing.txt"));
        // A real file is written just outside storage, so the refusal must come from the path
        // check and not from a missing file.
        Files.write(new File(Storage.getPath()).getParentFile().toPath().resolve("outside.txt"), "x".getBytes());
        assertEquals("路径不在存储目录内", msg(false, "file_read", "../outside.txt"));
        assertEquals("没有点位数据", msg(false, "excel_0x01", JSONObject.parse("{\"time1\":\"\",\"time2\":\"\"}")));
        // reboot is not a known command.
        assertEquals("未知操作", msg(false, "reboot", null));
    }
}
