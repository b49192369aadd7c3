package com.mivovex.SDK.AndroidBSP;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The 20-byte header of a function command and of its reply (little endian): start, command,
 * param1 (int), width and height (shorts), extra data length (int), error code (short), header
 * checksum (sum of bytes 0..15) and extra data checksum (sum of the extra data).
 */
public class HeaderPacket {
    private final ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);

    public HeaderPacket() {
    }

    public HeaderPacket(byte[] bytes) {
        setBytes(bytes);
    }

    public void setBytes(byte[] bytes) {
        buffer.clear();
        buffer.put(bytes, 0, 20);
    }

    public byte[] getBytes() {
        return buffer.array().clone();
    }

    public void setStart(byte start) {
        buffer.put(0, start);
    }

    public void setCommand(byte command) {
        buffer.put(1, command);
    }

    public int getCommand() {
        return buffer.get(1) & 0xFF;
    }

    public void setParam1(int param1) {
        buffer.putInt(2, param1);
    }

    public int getWidth() {
        return buffer.getShort(6) & 0xFFFF;
    }

    public int getHeight() {
        return buffer.getShort(8) & 0xFFFF;
    }

    public int getExtraDataLen() {
        return buffer.getInt(10);
    }

    public int getErrorCode() {
        return buffer.getShort(14);
    }

    public void setHeaderCheckSum() {
        buffer.putShort(16, (short) getCheckSum(Arrays.copyOf(buffer.array(), 16)));
    }

    public void setExtraCheckSum(int checkSum) {
        buffer.putShort(18, (short) checkSum);
    }

    public int getCheckSum(byte[] data) {
        int sum = 0;
        for (byte b : data) sum += b & 0xFF;
        return sum & 0xFFFF;
    }
}
