/*
 * Runs one serial device for a subclass. Callers set the port path and baud rate, then call open,
 * which opens the port and starts a thread that polls its input and passes each chunk to
 * onDataReceived. sendHex writes hex text to the port as raw bytes. close interrupts that thread
 * and closes the port, after which isOpen is false.
 */
package cn.normevel.serial.utils;

import android_serialport_api.SerialPort;

import cn.normevel.serial.bean.ComBean;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class SerialHelper {
    private SerialPort serialPort;
    private InputStream inputStream;
    private OutputStream outputStream;
    private ReadThread readThread;
    private String port;
    private int baudRate;

    public void setPort(String port) {
        this.port = port;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public void open() throws Exception {
        // The flags argument is always 0. A port that was never set reaches new File as null and
        // throws NullPointerException.
        serialPort = new SerialPort(new File(port), baudRate, 0);
        inputStream = serialPort.getInputStream();
        outputStream = serialPort.getOutputStream();
        readThread = new ReadThread();
        readThread.start();
    }

    public void sendHex(String hex) throws Exception {
        outputStream.write(Convert.HexToByteArr(hex));
    }

    public boolean isOpen() {
        return serialPort != null;
    }

    public void stopSend() {
        try {
            if (outputStream != null) outputStream.close();
        } catch (Exception ignored) {
        }
    }

    public void close() {
        if (readThread != null) readThread.interrupt();
        if (serialPort != null) serialPort.close();
        serialPort = null;
    }

    protected abstract void onDataReceived(ComBean ComRecData);

    private class ReadThread extends Thread {
        @Override
        public void run() {
            // One 512-byte buffer is reused for every read and passed with its count, so
            // onDataReceived should use only the first size bytes.
            byte[] buffer = new byte[512];
            while (!isInterrupted()) {
                try {
                    // 有数据时才读取，关闭时不会阻塞
                    if (inputStream.available() > 0) {
                        int size = inputStream.read(buffer);
                        if (size > 0) onDataReceived(new ComBean(port, buffer, size));
                    } else {
                        Thread.sleep(20);
                    }
                } catch (Exception e) {
                    // Any failure ends the thread quietly: an interrupt during sleep, or a stream
                    // that close has shut.
                    return;
                }
            }
        }
    }
}
