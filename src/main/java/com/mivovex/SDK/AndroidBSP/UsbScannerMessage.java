/*
 * Holds the setup fields of one USB control transfer and the 8-byte buffer its answer lands in.
 * setCommand fills the fields, sendCommand sends them and getCommandData exposes the reply.
 */
package com.mivovex.SDK.AndroidBSP;

import android.hardware.usb.UsbDeviceConnection;

import java.nio.ByteBuffer;

/** A vendor control request to the scanner and the bytes it answered. */
public class UsbScannerMessage {
    private static final int DATA_LEN = 8;
    private static final int TIMEOUT = 1000;

    private int requestType, request, value, index;
    private byte[] data = new byte[DATA_LEN];

    public void setCommand(byte requestType, byte request, short value, short index) {
        // Masks the signed Java values into unsigned ranges, e.g. request (byte) 0xC0, which is
        // -64, becomes 192.
        this.requestType = requestType & 0xFF;
        this.request = request & 0xFF;
        this.value = value & 0xFFFF;
        this.index = index & 0xFFFF;
    }

    public void setCommand(byte requestType, byte request, byte valueLsb, byte valueMsb, byte indexLsb, byte indexMsb) {
        // Joins each byte pair, low byte first, e.g. valueLsb 0x34 and valueMsb 0x12 give value
        // 0x1234.
        setCommand(requestType, request, (short) ((valueMsb & 0xFF) << 8 | valueLsb & 0xFF),
                (short) ((indexMsb & 0xFF) << 8 | indexLsb & 0xFF));
    }

    public boolean sendCommand(UsbDeviceConnection connection) {
        // A fresh buffer per send means a failed transfer leaves zeros, not the previous answer.
        data = new byte[DATA_LEN];
        // A null connection or a negative transfer result gives false.
        return connection != null
                && connection.controlTransfer(requestType, request, value, index, data, DATA_LEN, TIMEOUT) >= 0;
    }

    public ByteBuffer getCommandData() {
        return ByteBuffer.wrap(data);
    }
}
