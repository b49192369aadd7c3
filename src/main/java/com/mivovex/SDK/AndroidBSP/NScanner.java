package com.mivovex.SDK.AndroidBSP;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

/** The Mivovex scanner on USB: opens it and captures the restored finger image. */
public class NScanner extends NScanFM {
    public static final int VENDOR_ID = 0x2B7A, PRODUCT_ID = 0x0412;
    /** Size of a captured image: WIDTH columns, HEIGHT rows. */
    public static final int WIDTH = RAW_WIDTH, HEIGHT = RAW_HEIGHT;
    private static final String ACTION_USB_PERMISSION = "com.mivovex.SDK.USB_PERMISSION";

    private NScanner(Context context, UsbDeviceConnection connection, UsbInterface usbInterface) {
        super(context, connection, usbInterface);
    }

    /** The attached scanner opened and initialized, or null (not attached, no permission yet, failed). */
    public static NScanner open(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() != VENDOR_ID || device.getProductId() != PRODUCT_ID) continue;
            if (!manager.hasPermission(device)) {
                Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
                manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
                if (!manager.hasPermission(device)) return null;
            }
            UsbInterface usbInterface = device.getInterface(0);
            UsbDeviceConnection connection = manager.openDevice(device);
            if (connection == null) return null;
            if (connection.claimInterface(usbInterface, true)) {
                NScanner scanner = new NScanner(context, connection, usbInterface);
                if (scanner.initDevice() && scanner.readEEPROM()) {
                    Trace.d("versao " + scanner.getVersion());
                    return scanner;
                }
            }
            connection.close();
            return null;
        }
        return null;
    }

    @Override
    public void setExposure(int level) {
        super.setExposure(level);
    }

    /** Waits up to timeout ms for a finger; its restored image (WIDTH x HEIGHT), or null when none came. */
    public byte[] capture(int timeout) {
        long deadline = SystemClock.uptimeMillis() + timeout;
        while (!onTouch()) {
            if (SystemClock.uptimeMillis() >= deadline) return null;
            SystemClock.sleep(50);
        }
        byte[] image = getLFDImage();
        return image == null ? null : restoreWidthHeightSimultaneously(image);
    }
}
