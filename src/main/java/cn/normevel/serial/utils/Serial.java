/*
 * Runs request and reply traffic over one transport chosen by the "xy" value of the protocol
 * settings: USB CH340, serial RTU or TCP. The transport's reader calls callback with received
 * bytes, which are queued as hex text. send writes a command, then gathers queued replies until
 * the line stays quiet for the timeout or the end marker is seen.
 */
package cn.normevel.serial.utils;

import cn.normevel.serial.bean.Result;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.ConcurrentLinkedQueue;

public class Serial {

    /**
     * callback fills both queues from the reader thread. Queue 1 is cleared before each send and
     * drained by it; queue 2 keeps everything received until the special command drains it.
     */
    public static ConcurrentLinkedQueue<String> dispQueueThread1 = new ConcurrentLinkedQueue<>();
    public static ConcurrentLinkedQueue<String> dispQueueThread2 = new ConcurrentLinkedQueue<>();

    /**
     * Shared with callback: endSym is the current send's marker, prevStr the previous chunk, and
     * isEnd is set once the marker is seen. They are volatile because the reader thread writes
     * them.
     */
    private static volatile boolean isEnd = false;
    private static volatile String endSym = "";
    private static XY xy = null;
    private static volatile String prevStr = "";

    public static Result open() {
        if (_status()) return new Result(false, "已打开，请先关闭");
        Result result = config();
        if (!result.getOk()) return result;
        JSONObject jsonObject = (JSONObject) result.getMsg();
        String _xy = jsonObject.getString("xy");
        switch (_xy) {
            case "ch340":
                xy = new XYCh340();
                break;
            case "rtu":
                xy = new XYRtu();
                break;
            case "tcp":
                xy = new XYTcp();
                break;
            default:
                return new Result(false, "未知协议");
        }

        if (!xy.open(jsonObject)) {
            return new Result(false, xy.getMessage());
        }
        return new Result();
    }

    public static Result close() {
        if (_status()) {
            xy.close();
        }
        return new Result();
    }

    public static Result status() {
        return new Result(true, _status());
    }

    private static boolean _status() {
        if (xy == null) return false;
        return xy.status();
    }

    public static synchronized Result send(String hex, int timeout, String end) {
        if (!_status()) return new Result(false, "通信未打开");

        int interval = 50;
        prevStr = "";
        isEnd = false;
        endSym = end;

        hex = hex.trim().toUpperCase();

        StringBuilder stringBuilder = new StringBuilder();
        String s = "";

        // 特殊指令：返回全部已缓存的接收数据
        if ("6A 77 6A 6A 67 73".equals(hex)) {
            while ((s = dispQueueThread2.poll()) != null) {
                stringBuilder.append(s);
            }
            return new Result(true, stringBuilder.toString());
        }

        if (!"".equals(hex)) {
            dispQueueThread1.clear();
            if (!xy.send(hex)) return new Result(false, "发送数据失败");
        }

        // The timeout counts quiet time, since every drained chunk resets i to 0. With timeout 200
        // and no reply the loop sleeps at i 0, 50, 100, 150 and 200, about 250 ms in all; timeout
        // 0 still gives one 50 ms poll.
        for (int i = 0; i <= timeout; ) {
            try {
                Thread.sleep(interval);
            } catch (Exception ignored) {
            }
            i += interval;

            while ((s = dispQueueThread1.poll()) != null) {
                i = 0;
                stringBuilder.append(s);
            }
            if (isEnd) break;
        }
        return new Result(true, stringBuilder.toString());
    }

    public static void callback(byte[] b) {
        String str = Convert.ByteArrToHex(b);

        dispQueueThread1.offer(str);
        dispQueueThread2.offer(str);

        if ("".equals(endSym)) {
            prevStr = "";
        } else {
            // The marker is matched against the hex text from Convert.ByteArrToHex, so end must be
            // given in that form. Joining with the previous chunk lets a marker split across two
            // consecutive reads still match.
            if ((prevStr + str).contains(endSym)) isEnd = true;
            prevStr = str;
        }
    }

    public static Result config() {
        Result result = Sqlite.queryValue("SELECT config FROM settings WHERE name='protocol' LIMIT 1");
        if (!result.getOk()) return new Result(false, "获取串口配置失败");

        JSONObject jsonObject = JSONObject.parseObject((String) result.getMsg());
        return new Result(true, jsonObject);
    }
}
