/*
 * Stand-in for WCH's CH34x USB serial driver jar, a device driver that no registry serves. It finds and
 * opens the adapter through Android's UsbManager and acts as a loopback plug: what WriteData writes comes
 * back to ReadData. On a board the real driver takes its place.
 */
package cn.wch.ch34xuartdriver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CH34xUARTDriver {
    public UsbDeviceConnection mDeviceConnection;
    private final UsbManager usbManager;
    private final Context context;
    private final String permissionAction;
    private final LinkedBlockingQueue<Byte> loopback = new LinkedBlockingQueue<>();

    public CH34xUARTDriver(UsbManager usbManager, Context context, String permissionAction) {
        this.usbManager = usbManager;
        this.context = context;
        this.permissionAction = permissionAction;
    }

    public boolean UsbFeatureSupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    private UsbDevice device() {
        // Takes whichever USB device comes first, whereas the real driver looks only for CH34x
        // adapters.
        return usbManager.getDeviceList().values().stream().findFirst().orElse(null);
    }

    public int ResumeUsbPermission() {
        UsbDevice device = device();
        if (device == null || usbManager.hasPermission(device)) return 0;
        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, new Intent(permissionAction), PendingIntent.FLAG_IMMUTABLE));
        return -2;
    }

    public int ResumeUsbList() {
        UsbDevice device = device();
        if (device == null) return -1;
        mDeviceConnection = usbManager.openDevice(device);
        return 0;
    }

    public boolean UartInit() {
        return mDeviceConnection != null;
    }

    /**
     * Ignores every setting and only checks for a connection, whereas the real driver sends the
     * baud rate, data bits, stop bits, parity and flow control to the adapter.
     */
    public boolean SetConfig(int baudRate, byte dataBit, byte stopBit, byte parity, byte flowControl) {
        return mDeviceConnection != null;
    }

    public int WriteData(byte[] buffer, int length) {
        for (int i = 0; i < length; i++) loopback.add(buffer[i]);
        return length;
    }

    public int ReadData(byte[] buffer, int length) {
        int count = 0;
        try {
            Byte b = loopback.poll(100, TimeUnit.MILLISECONDS);
            while (b != null) {
                buffer[count++] = b;
                if (count == length) break;
                b = loopback.poll();
            }
        } catch (InterruptedException ignored) {
        }
        return count;
    }

    public void CloseDevice() {
        if (mDeviceConnection != null) mDeviceConnection.close();
        mDeviceConnection = null;
    }
}
