/*
 * Board-level helpers. getIp returns the first non-loopback IPv4 address, getSerial lists serial
 * device files named in the kernel's tty driver table, and setTime sets the wall clock, reporting
 * failure through a Result.
 */
package cn.normevel.serial.utils;

import android.os.SystemClock;

import cn.normevel.serial.bean.Result;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class System {
    // 第一个非回环的IPv4地址
    public static String getIp() throws Exception {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        }
        // When no interface has such an address, the result is an empty string, not an exception.
        return "";
    }

    // /proc/tty/drivers 中类型为 serial 的驱动，其设备根下的 /dev 文件
    public static String[] getSerial() throws Exception {
        List<String> paths = new ArrayList<>();
        BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/tty/drivers"));
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            // Rows are split on runs of spaces. The type is the last column and the device root is
            // the fourth from last, so "serial /dev/ttyS 4 64-111 serial" gives the root
            // /dev/ttyS.
            String[] columns = line.trim().split(" +");
            if (columns.length < 5 || !"serial".equals(columns[columns.length - 1])) continue;
            String root = columns[columns.length - 4];
            // The root's parent directory, here /dev, is listed, and entries whose path starts
            // with the root are kept, such as /dev/ttyS0. An unreadable directory gives null and
            // is skipped.
            File[] files = new File(root).getParentFile().listFiles();
            if (files == null) continue;
            for (File file : files) {
                if (file.getAbsolutePath().startsWith(root)) paths.add(file.getAbsolutePath());
            }
        }
        bufferedReader.close();
        return paths.toArray(new String[0]);
    }

    public static Result setTime(Long ms) {
        // A false return becomes a failed Result with this message. A null ms throws when it is
        // unboxed.
        if (!SystemClock.setCurrentTimeMillis(ms)) return new Result(false, "设置时间失败");
        return new Result();
    }
}
