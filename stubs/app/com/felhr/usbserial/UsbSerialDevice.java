// Replacement of com.felhr.usbserial (the UsbSerial library): a serial port over a USB device's bulk endpoints.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;

public abstract class UsbSerialDevice implements UsbSerialInterface {
    private static final int READ_TIMEOUT = 100;
    protected final UsbDeviceConnection connection;
    private final UsbEndpoint in;
    private final UsbEndpoint out;
    private volatile Thread reader;

    protected UsbSerialDevice(UsbDeviceConnection connection, UsbEndpoint in, UsbEndpoint out) {
        this.connection = connection;
        this.in = in;
        this.out = out;
    }

    /** A CDC port for a device with a CDC data interface holding bulk IN and OUT endpoints, else null. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        // Unlike the UsbSerial library, which also picks FTDI, CP210x, CH34x and PL2303 drivers by
        // vendor and product ID, this stub builds only a CDC port.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface data = device.getInterface(i);
            if (data.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA) continue;
            UsbEndpoint in = null, out = null;
            for (int e = 0; e < data.getEndpointCount(); e++) {
                UsbEndpoint endpoint = data.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                else out = endpoint;
            }
            if (in != null && out != null) {
                return new CDCSerialDevice(device, connection, data, in, out);
            }
        }
        return null;
    }

    public abstract boolean open();

    public abstract void setBaudRate(int baudRate);

    public abstract void setDataBits(int dataBits);

    public abstract void setStopBits(int stopBits);

    public abstract void setParity(int parity);

    public abstract void setFlowControl(int flowControl);

    /** Starts a thread that hands each chunk read from bulk IN to callback; an empty read is not passed on. */
    public boolean read(UsbReadCallback callback) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[16384];
            try {
                while (reader == Thread.currentThread()) {
                    int n = connection.bulkTransfer(in, buffer, buffer.length, READ_TIMEOUT);
                    if (n > 0) callback.onReceivedData(Arrays.copyOf(buffer, n));
                    else if (n < 0) Thread.sleep(READ_TIMEOUT);
                }
            } catch (InterruptedException ignored) {
            }
        }, "UsbSerialRead");
        reader = thread;
        thread.start();
        return true;
    }

    /**
     * The library queues this buffer for its write thread; here the bulk transfer runs on the
     * caller's thread with no timeout.
     */
    public void write(byte[] buffer) {
        connection.bulkTransfer(out, buffer, buffer.length, 0);
    }

    public boolean syncOpen() {
        return open();
    }

    public int syncWrite(byte[] buffer, int timeout) {
        return connection.bulkTransfer(out, buffer, buffer.length, timeout);
    }

    public int syncRead(byte[] buffer, int timeout) {
        return connection.bulkTransfer(in, buffer, buffer.length, timeout);
    }

    public void syncClose() {
        close();
    }

    /** Stops reading and closes the connection, which frees the claimed interfaces. */
    public void close() {
        Thread thread = reader;
        reader = null;
        if (thread != null) thread.interrupt();
        connection.close();
    }
}
