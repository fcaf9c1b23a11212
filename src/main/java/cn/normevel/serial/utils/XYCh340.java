/*
 * Drives a USB CH340 adapter through CH34xUARTDriver. open checks USB support and permission,
 * enumerates and initialises the device, sets the baud rate, then starts a reader thread that
 * hands each received block to Serial.callback. close stops that thread and waits for it before
 * closing the device.
 */
package cn.normevel.serial.utils;

import android.content.Context;
import android.hardware.usb.UsbManager;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

class XYCh340 extends XY {
    private CH34xUARTDriver ch34xUARTDriver;
    private boolean isOpen = false;
    private ReadThread readThread;

    @Override
    public boolean open(JSONObject config) {
        ch34xUARTDriver = new CH34xUARTDriver((UsbManager) activity.getSystemService(Context.USB_SERVICE), activity, "cn.wch.wchusbdriver.USB_PERMISSION");

        if (!ch34xUARTDriver.UsbFeatureSupported()) {
            this.setMsg("USB串口不支持");
            return false;
        }

        int state = ch34xUARTDriver.ResumeUsbPermission();
        if (state != 0) {
            this.setMsg("USB串口未授权");
            return false;
        }

        // A result of -1 is reported as no device and also closes the device, and any other
        // non-zero value is a general open failure. Only 0 goes on to the connection check and
        // UartInit.
        int retval = ch34xUARTDriver.ResumeUsbList();
        if (retval == -1) {
            ch34xUARTDriver.CloseDevice();
            this.setMsg("未找到USB串口");
            return false;
        } else if (retval != 0) {
            this.setMsg("打开失败");
            return false;
        } else {
            if (ch34xUARTDriver.mDeviceConnection != null) {
                if (!ch34xUARTDriver.UartInit()) {
                    this.setMsg("初始化USB串口失败");
                    return false;
                }
            } else {
                this.setMsg("连接到USB串口失败");
                return false;
            }
        }

        // The baud rate comes from config key "btl", defaulting to 9600; the other SetConfig
        // arguments are fixed.
        int btl = 9600;
        if (config.containsKey("btl")) {
            btl = config.getIntValue("btl");
        }

        ch34xUARTDriver.SetConfig(btl, (byte) 8, (byte) 1, (byte) 0, (byte) 0);

        // isOpen is set before reading starts, so status reports open from then on.
        isOpen = true;
        readThread = new ReadThread();
        readThread.start();

        return true;
    }

    @Override
    public void close() {
        if (!isOpen) return;
        readThread._stop();
        // 等读线程结束后再关闭设备
        try {
            // Joining also keeps the thread from using the driver field after it is set to null
            // below.
            readThread.join();
        } catch (InterruptedException ignored) {
        }
        ch34xUARTDriver.CloseDevice();
        ch34xUARTDriver = null;
        isOpen = false;
    }

    @Override
    public boolean send(String hex) {
        try {
            byte[] bytes = Convert.HexToByteArr(hex);
            ch34xUARTDriver.WriteData(bytes, bytes.length);
        } catch (Exception e) {
            this.setMsg(e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public boolean status() {
        return isOpen;
    }

    private class ReadThread extends Thread {
        private volatile boolean flag = true;

        public void _stop() {
            flag = false;
        }

        @Override
        public void run() {
            while (flag) {
                // A fresh buffer is used on each pass, and only the first len bytes are copied out
                // for callback. A read of 0 or less passes nothing on.
                byte[] buffer = new byte[4096];

                int len = ch34xUARTDriver.ReadData(buffer, buffer.length);
                if (len > 0) {
                    byte[] b = Arrays.copyOfRange(buffer, 0, len);
                    Serial.callback(b);
                }
            }
        }
    }
}
