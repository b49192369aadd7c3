// Replacement of com.felhr.usbserial (the UsbSerial library): a CDC ACM port; line settings go as CDC class requests.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class CDCSerialDevice extends UsbSerialDevice {
    private static final int CLASS_REQUEST = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int DTR_RTS = 0x03;
    private final UsbInterface control;
    private final UsbInterface data;
    // Rate (4 bytes, little endian), stop bits, parity, data bits: 9600 8N1.
    private final byte[] lineCoding = {(byte) 0x80, 0x25, 0, 0, 0, 0, 8};

    CDCSerialDevice(UsbDevice device, UsbDeviceConnection connection, UsbInterface data, UsbEndpoint in, UsbEndpoint out) {
        super(connection, in, out);
        UsbInterface control = data;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) control = device.getInterface(i);
        }
        this.control = control;
        this.data = data;
    }

    @Override
    public boolean open() {
        // The UsbSerial library's open also sends a default line coding and control line state
        // before returning; this stub only claims the two interfaces.
        return connection.claimInterface(control, true) && connection.claimInterface(data, true);
    }

    @Override
    public void setBaudRate(int baudRate) {
        lineCoding(0, baudRate, 4);
    }

    @Override
    public void setDataBits(int dataBits) {
        lineCoding(6, dataBits, 1);
    }

    @Override
    public void setStopBits(int stopBits) {
        lineCoding(4, stopBits, 1);
    }

    @Override
    public void setParity(int parity) {
        lineCoding(5, parity, 1);
    }

    /** Only FLOW_CONTROL_OFF: DTR and RTS are held on. */
    @Override
    public void setFlowControl(int flowControl) {
        request(SET_CONTROL_LINE_STATE, DTR_RTS, null);
    }

    private void lineCoding(int at, int value, int size) {
        for (int i = 0; i < size; i++) lineCoding[at + i] = (byte) (value >> (8 * i));
        request(SET_LINE_CODING, 0, lineCoding);
    }

    private void request(int request, int value, byte[] buffer) {
        connection.controlTransfer(CLASS_REQUEST, request, value, control.getId(), buffer,
                buffer == null ? 0 : buffer.length, 0);
    }
}
