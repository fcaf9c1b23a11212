/*
 * Drives the serial link over HTTP, with the transport chosen by the protocol row in settings. The
 * transports are RTU on a socat pseudo-terminal pair, TCP to a local server socket, and CH340
 * through a USB device faked with Robolectric, whose driver echoes writes. In the first two, a
 * peer thread reads what the board sent and replies, while session opens the link, sends, checks
 * each reply, closes it and checks the status. The last test checks the error messages for bad
 * settings, a double open, bad hex and a refused TCP connect.
 */
package cn.normevel.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.normevel.serial.utils.Serial;
import cn.normevel.serial.utils.Sqlite;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class SerialTest extends HttpCase {

    @After
    public void closeLink() {
        // JUnit runs this before the base class's stop, so a link a failed test left open closes
        // while Control is still up.
        Serial.close();
    }

    private static void protocol(String config) {
        // Writes the protocol config straight into the database. The next serial_open uses it.
        Sqlite.getInstance().execSQL("UPDATE settings SET config = ? WHERE name = 'protocol'", new Object[]{config});
    }

    private static Object send(boolean ok, String hex) throws Exception {
        JSONObject data = new JSONObject();
        data.put("hex", hex);
        data.put("timeout", 300);
        data.put("end", "");
        return msg(ok, "serial_send", data);
    }

    /** The request the peer read, and the reply it wrote. */
    private static byte[] answer(InputStream in, OutputStream out, byte[] reply) throws Exception {
        byte[] buffer = new byte[64];
        // A single read of up to 64 bytes is taken as the request. If the stream ended first, size
        // would be -1 and copyOf would throw.
        int size = in.read(buffer);
        out.write(reply);
        out.flush();
        return Arrays.copyOf(buffer, size);
    }

    /** open, status true, the sends whose replies come back as hex, close, status false. */
    private static void session(String... sendsAndReplies) throws Exception {
        msg(true, "serial_open", null);
        assertEquals(true, msg(true, "serial_status", null));
        // Arguments come in pairs, the hex to send and then the expected hex reply, e.g. "41 FF"
        // then "4F 4B 0D 0A ".
        for (int i = 0; i < sendsAndReplies.length; i += 2) {
            assertEquals(sendsAndReplies[i + 1], send(true, sendsAndReplies[i]));
        }
        msg(true, "serial_close", null);
        assertEquals(false, msg(true, "serial_status", null));
    }

    @Test
    public void rtuOverAPtyPair() throws Exception {
        File dir = Files.createTempDirectory("pty").toFile();
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/board",
                "pty,raw,echo=0,link=" + dir + "/peer").start();
        try {
            // Waits up to 100 × 50 ms, about 5 seconds, for socat to create the peer link before
            // the board side is configured.
            for (int i = 0; i < 100 && !new File(dir, "peer").exists(); i++) Thread.sleep(50);
            protocol("{\"xy\":\"rtu\",\"com\":\"" + dir + "/board\",\"btl\":9600}");
            // Reading and writing the same pty link gives the peer both directions.
            try (FileInputStream in = new FileInputStream(dir + "/peer"); FileOutputStream out = new FileOutputStream(dir + "/peer")) {
                // The peer answers on another thread because session waits for each HTTP answer,
                // and that answer needs the reply.
                CompletableFuture<byte[]> request = CompletableFuture.supplyAsync(() -> {
                    try {
                        return answer(in, out, new byte[]{1, 3, 2, 0, 42});
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
                // The reply bytes 1, 3, 2, 0, 42 come back as "01 03 02 00 2A ", and the peer must
                // have read exactly 01 03 00 01.
                session("01 03 00 01", "01 03 02 00 2A ");
                assertArrayEquals(new byte[]{1, 3, 0, 1}, request.get(5, TimeUnit.SECONDS));
            }
        } finally {
            socat.destroy();
        }
    }

    @Test
    public void tcpAnswersTwoSendsInARow() throws Exception {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single link connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            protocol("{\"xy\":\"tcp\",\"ip\":\"127.0.0.1\",\"port\":" + server.getLocalPort() + "}");
            CompletableFuture<byte[][]> requests = CompletableFuture.supplyAsync(() -> {
                try (Socket peer = server.accept()) {
                    // the second reply has no line end, and the peer keeps the socket open till the link closes it
                    byte[][] got = {answer(peer.getInputStream(), peer.getOutputStream(), "OK\r\n".getBytes()),
                            answer(peer.getInputStream(), peer.getOutputStream(), new byte[]{(byte) 0x80, 'G', 'O'})};
                    // This read ends only when the link closes the socket, so the future completes
                    // after serial_close.
                    peer.getInputStream().read();
                    return got;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // The second reply starts with a byte above 0x7F and still comes back whole, as "80 47
            // 4F ".
            session("41 FF", "4F 4B 0D 0A ", "43", "80 47 4F ");
            assertArrayEquals(new byte[][]{{0x41, (byte) 0xFF}, {0x43}}, requests.get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void ch340LoopsBackThroughTheUsbAdapter() throws Exception {
        // With the USB host feature on and one fake device, the stub driver finds and opens it.
        // Its loopback makes the reply equal what was sent.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        UsbDevice adapter = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(adapter, "mName", "/dev/bus/usb/001/002");
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(adapter, true);
        protocol("{\"xy\":\"ch340\",\"btl\":115200}");
        // The lowercase 0d comes back as 0D because replies are written as uppercase hex.
        session("AA 55 0d", "AA 55 0D ");
    }

    @Test
    public void linkErrors() throws Exception {
        protocol("{\"xy\":\"modbus\"}");
        // An unknown xy fails at open, and a send with no open link fails as well.
        assertEquals("未知协议", msg(false, "serial_open", null));
        assertEquals("通信未打开", send(false, "01"));
        protocol("{\"xy\":\"rtu\",\"btl\":9600}");
        // An rtu config without com is rejected.
        assertEquals("未正确设置串口配置", msg(false, "serial_open", null));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        protocol("{\"xy\":\"ch340\"}");
        // USB support with no attached device gives the error for no USB serial adapter found.
        assertEquals("未找到USB串口", msg(false, "serial_open", null));

        int port;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = server.getLocalPort();
            protocol("{\"xy\":\"tcp\",\"ip\":\"127.0.0.1\",\"port\":" + port + "}");
            msg(true, "serial_open", null);
            // A second open while the TCP link is up is refused.
            assertEquals("已打开，请先关闭", msg(false, "serial_open", null));
            // 0G is not valid hex, and the send answers with the failed-send message.
            assertEquals("发送数据失败", send(false, "0G"));
            msg(true, "serial_close", null);
        }
        // Once the server socket is closed, connecting to its port is refused, which gives the TCP
        // open error.
        assertEquals("打开Tcp失败", msg(false, "serial_open", null));
    }
}
