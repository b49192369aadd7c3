/*
 * Drives a USB fingerprint scanner through a UsbDeviceConnection. Short control requests go
 * through the one shared UsbScannerMessage, and bulk data moves over the IN and OUT endpoints that
 * the constructor picks. Setup runs board init, then CMOS init, then reads and sets LED PWM.
 * readEEPROM fills crop points that restoreWidthHeightSimultaneously later uses to correct a raw
 * frame from getLFDImage. Function commands are framed by HeaderPacket: the total length goes out
 * as a control request, the packet goes over bulk OUT, and a 20-byte reply comes back over bulk
 * IN, with any extra payload fetched by a further control request. The width and height fields are
 * shared state, set by image reads and read by the correction.
 */
package com.mivovex.SDK.AndroidBSP;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class NScanFM {

    /**
     * Connection used for every transfer; ioRead and ioWrite return -1 instead of transferring
     * when it is null.
     */
    protected UsbDeviceConnection mUsbDeviceConnection;

    Context context;
    /**
     * Bulk endpoints chosen once in the constructor, for all reads and writes.
     */
    private final UsbEndpoint mEndpointIn, mEndpointOut;

    /**
     * Timeouts in milliseconds, passed to bulkTransfer; the longer one is used only for the reply
     * wait in checkSpoofFinger.
     */
    private static final int TIMEOUT_DEFAULT = 10000;
    private static final int TIMEOUT_FINGER = 30000;

    /**
     * Single message object reused by every control request, so a reply's data must be read before
     * the next command is set.
     */
    protected UsbScannerMessage message;

    /**
     * Request type passed as the first argument of every setCommand call in this class.
     */
    private byte CTL_BM_REQUEST_TYPE_IN = (byte) 0xC0;
    private byte CTL_GET_OPTION = (byte) 0xC1;
    private byte CTL_BOARD_INIT = (byte) 0xC2;
    private byte CTL_CMOS_INIT = (byte) 0xC3;
    private byte CTL_SET_LED = (byte) 0xC4;
    private byte CTL_LOAD_SENSOR_EEPROM = (byte) 0xD2;
    private byte CTL_SET_LEDPWM = (byte) 0xD7;
    private byte CTL_GET_LEDPWM = (byte) 0xD8;
    private byte CTL_GET_CIMAGE = (byte) 0xD9;
    private byte CTL_SET_FUNC_COMMAND = (byte) 0xE0;
    private byte CTL_GET_EXTRA_DATA = (byte) 0xE1;

    /**
     * Stays empty until boardInit succeeds.
     */
    private String version = "";
    /**
     * -1 until an image read sets them; restoreWidthHeightSimultaneously reads them.
     */
    private int width = -1, height = -1;
    /**
     * Eight values from readEEPROM, used as four x,y pairs: the left slope uses pairs 0/1 and 4/5,
     * the right slope pairs 2/3 and 6/7.
     */
    private int[] cropSizeArr = new int[8];

    // Image Constants
    static final int RAW_WIDTH = 316;
    static final int RAW_HEIGHT = 412;
    /**
     * Chunk size for bulk image and extra-data reads.
     */
    private int IMG_LEN = 16384;

    // SDK Commands
    private byte CMD_GET_VERSION = 0x05;
    private byte CMD_IS_ROOT_MASTER = 0x06;
    private byte CMD_DEVICE_RESET = 0x11;
    private byte CMD_DEVICE_PVERSION = 0x38;

    private byte CMD_SET_SYSTEM_INFO = 0x20;
    private byte SI_USING_MASTER_AUTHENTICATION = 0x00;

    private byte CMD_SET_CAPTURE_TIMEOUT = 0x28;
    private byte CMD_SET_CHECK_SIMILAR_FP_REGISTER = 0x29;
    private byte CMD_GET_SYSTEM_INFO = 0x30;
    private byte SI_SECURITY_LEVEL = 0x02;
    private byte SI_SECURITY_LEVEL_IDENTIFY = 0x08;
    private byte SI_LFD_LEVEL = 0x1A;
    private byte SI_TEMPLATE_TYPE = 0x26;
    private byte SI_REGISTER_QUALITY = 0x0B;
    private byte SI_VERIFY_QUALITY = 0x0C;

    private byte CMD_GET_IMAGE = 0x43;
    private byte CMD_GET_REC_COUNT = 0x46;
    private byte CMD_GET_MASTER_COUNT = 0x47; //Master Count
    private byte CMD_GET_CAPTURE_TIMEOUT = 0x48;
    private byte CMD_GET_CHECK_SIMILAR_FP_REGISTER = 0x49;
    private byte CMD_GET_USER_FPREC_COUNT = 0x4E; //Registered User Count
    private byte CMD_GET_TPREC_COUNT = 0x4D; //Registered Template Count
    private byte CMD_GET_FPREC_COUNT = 0x4F; //Registered FP Count
    private byte CMD_GET_FP_MIN_SAVE = (byte) 0xAC;

    private byte CMD_FP_REGISTER_START = 0x50;
    private byte CMD_FP_REGISTER_END = 0x51;
    private byte CMD_FP_VERIFY = 0x55;
    private byte CMD_FP_IDENTIFY = 0x56;
    private byte CMD_FP_IDENTIFY_MASTER = 0x57;
    private byte CMD_FP_IDENTIFY_MASTER_END = 0x58;
    private byte CMD_FP_MIN_VERIFY = 0x5C;
    private byte CMD_FP_ADD_START = 0x5E;
    private byte CMD_FP_ADD_END = 0x5F;
    private byte CMD_FP_IDELETE = (byte) 0x9C;

    private byte CMD_IS_REGISTERED_USER = 0x60;

    private byte CMD_GET_PW = 0x6C;

    private byte CMD_PW_VERIFY = 0x6D;
    private byte CMD_PW_ADD = 0x6E;
    private byte CMD_PW_DELETE = 0x6F;

    private byte CMD_DB_DELETE_REC = 0x72;
    private byte CMD_DB_GET_REC = 0x73;
    private byte CMD_DB_GET_FIRSTREC = 0x74;
    private byte CMD_DB_GET_NEXTREC = 0x75;
    private byte CMD_DB_DELETE_ALL = 0x76;
    private byte CMD_DB_VERIFY = 0x78;
    private byte CMD_DB_IDENTIFY = 0x79;
    private byte CMD_DB_IDENTIFY_MASTER = 0x7B;
    private byte CMD_DB_IDENTIFY_MASTER_END = 0x7C;
    private byte CMD_DB_GET_ID_LIST = 0x7D;
    private byte CMD_DB_GET_MASTER_LIST = 0x7E;

    private byte CMD_DEVICE_INITIALIZE = (byte) 0x88;

    private byte CMD_DB_NEW_ADD_REC_EX = (byte) 0xAF;
    private byte CMD_DB_NEW_ADD_REC = (byte) 0xB0;

    /**
     * Value set as the start byte of each outgoing HeaderPacket.
     */
    static final byte START = 0x02;

    /**
     * Keeps the last bulk OUT and the last bulk IN endpoint found on the interface, and throws
     * IllegalArgumentException if either is missing.
     */
    protected NScanFM(Context context, UsbDeviceConnection usbDeviceConnection, UsbInterface usbInterface) {
        Trace.d("NScanFM");
        this.context = context;
        this.mUsbDeviceConnection = usbDeviceConnection;
        UsbEndpoint epOut = null;
        UsbEndpoint epIn = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            // Only bulk endpoints count; control and interrupt endpoints are skipped.
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    epOut = ep;
                } else {
                    epIn = ep;
                }
            }
        }
        if (epOut == null || epIn == null) {
            throw new IllegalArgumentException("not all endpoints found");
        }
        mEndpointOut = epOut;
        mEndpointIn = epIn;

        this.message = new UsbScannerMessage();
    }

    /**
     * Runs the setup steps in a fixed order and stops at the first failure with false. The LED
     * step needs the reply of getLedPwm, so it cannot run before that read.
     */
    protected boolean initDevice() {
        Trace.d("initDevice");
        if (!boardInit()) {
            return false;
        }

        if (!CMOSInit()) {
            return false;
        }

        byte[] arr = getLedPwm();

        if (arr == null) {
            return false;
        }

        // Uses reply bytes 0 and 2 as the indexes for the two setLedPwm calls, with 50 and 30, the
        // same values setExposure uses for level 1.
        if (!setLedPwm(arr[0], (byte) 50)) {
            return false;
        }

        if (!setLedPwm(arr[2], (byte) 30)) {
            return false;
        }

        return true;
    }

    protected String getVersion() {
        return version;
    }

    private boolean boardInit() {
        message.setCommand(CTL_BM_REQUEST_TYPE_IN, CTL_BOARD_INIT, (short) 0, (short) 0);
        if (message.sendCommand(mUsbDeviceConnection)) {
            byte[] arr = message.getCommandData().array();
            // Builds the version from the first two reply bytes read as unsigned, so bytes 0x01
            // and 0x0A give "1.10".
            version = (arr[0] & 0xFF) + "." + (arr[1] & 0xFF);
            return true;
        }
        return false;
    }

    private boolean CMOSInit() {
        message.setCommand(CTL_BM_REQUEST_TYPE_IN, CTL_CMOS_INIT, (short) 0, (short) 0);
        return message.sendCommand(mUsbDeviceConnection);
    }

    private byte[] getLedPwm() {
        message.setCommand(CTL_BM_REQUEST_TYPE_IN, CTL_GET_LEDPWM, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        if (message.sendCommand(mUsbDeviceConnection)) {
            // Copies the reply bytes so the caller holds them apart from the message's buffer.
            return message.getCommandData().array().clone();
        }

        return null;
    }

    /**
     * Counts as success only when reply bytes 1 and 2 echo both arguments. A failed send or a
     * mismatch both give false.
     */
    private boolean setLedPwm(byte wIndexLsb, byte wIndexMsb) {
        message.setCommand(CTL_BM_REQUEST_TYPE_IN, CTL_SET_LEDPWM, wIndexLsb, (byte) 0, wIndexMsb, (byte) 0);

        if (message.sendCommand(mUsbDeviceConnection)) {
            byte[] arr = message.getCommandData().array();

            byte a = arr[1], b = arr[2];

            if (a == wIndexLsb && b == wIndexMsb) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Levels 0, 1 and 2 keep the first channel at 50 and set the second to 10, 30 or 55. Any other
     * level sends nothing, and the setLedPwm results are not returned.
     */
    protected void setExposure(int level) {
        switch (level) {
            case 0:
                setLedPwm((byte) 1, (byte) 50);
                setLedPwm((byte) 2, (byte) 10);
                break;
            case 1:
                setLedPwm((byte) 1, (byte) 50);
                setLedPwm((byte) 2, (byte) 30);
                break;
            case 2:
                setLedPwm((byte) 1, (byte) 50);
                setLedPwm((byte) 2, (byte) 55);
                break;
        }
    }

    /**
     * After the control request, reads 28 bytes over bulk IN. Bytes 12 to 27 hold eight
     * little-endian 16-bit values, and each is halved into cropSizeArr.
     */
    protected boolean readEEPROM() {
        message.setCommand(CTL_BM_REQUEST_TYPE_IN, CTL_LOAD_SENSOR_EEPROM, (byte) 0, (byte) 0, (byte) 0x1C, (byte) 0);

        if (message.sendCommand(mUsbDeviceConnection)) {
            byte[] data = new byte[28];

            ioRead(data);
            // A two-byte buffer reused for each value; clear resets the position so the next two
            // puts fit.
            ByteBuffer buffer = ByteBuffer.allocate(2);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            {
                buffer.put(data[12]);
                buffer.put(data[13]);
                ((Buffer) buffer).position(0);
                // Example: bytes 0x40 and 0x01 read as 320, stored as 160. Division truncates
                // toward zero, so odd values lose their half.
                cropSizeArr[0] = buffer.getShort() / 2;

                ((Buffer) buffer).position(0);
                ((Buffer) buffer).clear();
            }

            {
                buffer.put(data[14]);
                buffer.put(data[15]);
                ((Buffer) buffer).position(0);
                cropSizeArr[1] = buffer.getShort() / 2;

                ((Buffer) buffer).position(0);
                ((Buffer) buffer).clear();
            }

            {
                buffer.put(data[16]);
                buffer.put(data[17]);
                ((Buffer) buffer).position(0);
                cropSizeArr[2] = buffer.getShort() / 2;

                ((Buffer) buffer).position(0);
                ((Buffer) buffer).clear();
            }

            {
                buffer.put(data[18]);
                buffer.put(data[19]);
                ((Buffer) buffer).position(0);
                cropSizeArr[3] = buffer.getShort() / 2;

                ((Buffer) buffer).position(0);
                ((Buffer) buffer).clear();
            }

            {
                buffer.put(data[20]);
                buffer.put(data[21]);
                ((Buffer) buffer).position(0);
                cropSizeArr[4] = buffer.getShort() / 2;

                ((Buffer) buffer).position(0);
                ((Buffer) buffer).clear();
            }

            {
                buffer.put(data[22]);
                buffer.put(data[23]);
                ((Buffer) buffer).position(0);
                cropSizeArr[5] = buffer.getShort() / 2;

                ((Buffer) buffer).position(0);
                ((Buffer) buffer).clear();
            }

            {
                buffer.put(data[24]);
                buffer.put(data[25]);
                ((Buffer) buffer).position(0);
                cropSizeArr[6] = buffer.getShort() / 2;

                ((Buffer) buffer).position(0);
                ((Buffer) buffer).clear();
            }

            {
                buffer.put(data[26]);
                buffer.put(data[27]);
                ((Buffer) buffer).position(0);
                cropSizeArr[7] = buffer.getShort() / 2;

            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends 1 to switch the LED on and 0 to switch it off; the result is whether the control
     * request succeeded.
     */
    protected boolean setLED(final boolean isOn) {
        if (isOn) {
            message.setCommand(CTL_BM_REQUEST_TYPE_IN, CTL_SET_LED, (byte) 1, (byte) 0, (byte) 0, (byte) 0);
        } else {
            message.setCommand(CTL_BM_REQUEST_TYPE_IN, CTL_SET_LED, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        }

        return message.sendCommand(mUsbDeviceConnection);
    }

    protected boolean onTouch() {
        message.setCommand(CTL_BM_REQUEST_TYPE_IN, CTL_GET_OPTION, (byte) 0, (byte) 0xFF, (byte) 0, (byte) 0);

        if (message.sendCommand(mUsbDeviceConnection)) {
            // Reports a touch when reply byte 2 is zero. A failed request reports no touch.
            return message.getCommandData().array()[2] == (byte) 0;
        } else {
            return false;
        }
    }

    /**
     * Reads a frame of RAW_WIDTH by RAW_HEIGHT bytes and sets the shared width and height fields
     * to match, as the correction needs.
     */
    protected byte[] getLFDImage() {
        Trace.e("getLFDImage");

        message.setCommand(CTL_BM_REQUEST_TYPE_IN, (byte) 0xDC, (byte) 0, (byte) 0, (byte) 1, (byte) 0);
        if (message.sendCommand(mUsbDeviceConnection)) {
            width = RAW_WIDTH;
            height = RAW_HEIGHT;

            byte[] image = new byte[width * height];
            // Prefilled with 0xFF, so bytes that no read fills keep that value.
            Arrays.fill(image, (byte) 0xFF);

            // 316 * 412 = 130192 bytes, which gives 7 full chunks of 16384 and a remainder of
            // 15504.
            int size = width * height / IMG_LEN;
            int lastSize = width * height % IMG_LEN;

            for (int i = 0; i < size; i++) {
                byte[] arr = new byte[IMG_LEN];
                ioRead(arr);
                System.arraycopy(arr, 0, image, IMG_LEN * i, arr.length);
            }

            // The last read still asks for a full chunk but copies only the remaining bytes into
            // the frame.
            if (lastSize != 0) {
                byte[] arr = new byte[IMG_LEN];
                ioRead(arr);
                System.arraycopy(arr, 0, image, IMG_LEN * size, lastSize);
            }

            return image;
        } else {
            Trace.d("Image is null!!!!");
            return null;
        }
    }

    /**
     * Corrects the distortion of the raw image using the crop points read from the EEPROM,
     * then rotates the result by 90 degrees and inverts it.
     */
    protected byte[] restoreWidthHeightSimultaneously(byte[] image) {
        // Needs width and height set by an earlier image read and cropSizeArr filled by
        // readEEPROM. Before those calls width and height are -1 and the crop values are zero.
        int width = this.width;
        int height = this.height;

        // Bounds for the centred sample coordinates: 158 and 206 for a 316 by 412 frame.
        int half_width = width / 2;
        int half_height = height / 2;

        int left_base = cropSizeArr[0];
        int top_base = cropSizeArr[1];
        int right_base = cropSizeArr[2];
        int bottom_base = cropSizeArr[5];

        int distance_width = right_base - left_base;
        int distance_height = bottom_base - top_base;
        int center_base_x = distance_width / 2;
        int center_base_y = distance_height / 2;

        double factor_theta = 0.07;
        // Example: (316/2) * 0.07 - 0.5 = 10.56, so a top_base of 40 gives 29.44, stored as 29.
        int y_offset = (int) (top_base - ((RAW_WIDTH / 2) * factor_theta - 0.5));

        // Scales output coordinates to the crop span; a distance_width of 206 gives 412 / 206 =
        // 2.0.
        float factor_x = (float) RAW_HEIGHT / distance_width;
        float factor_y = (float) RAW_WIDTH / distance_height;

        byte[] corrected = new byte[RAW_WIDTH * RAW_HEIGHT];
        Arrays.fill(corrected, (byte) 0);

        float left_slope, right_slope;
        // Walks the output in centred coordinates: y from -158 to 157 over rows, x from -206 to
        // 205 over columns.
        for (int y = -RAW_WIDTH / 2; y < (RAW_WIDTH / 2); y++) {
            for (int x = -RAW_HEIGHT / 2; x < (RAW_HEIGHT / 2); x++) {
                left_slope = (float) (cropSizeArr[4] - cropSizeArr[0]) / (cropSizeArr[5] - cropSizeArr[1]);
                right_slope = (float) (cropSizeArr[6] - cropSizeArr[2]) / (cropSizeArr[7] - cropSizeArr[3]);

                // source position of the output pixel, relative to the crop centre
                double src_x = x / factor_x + (x > 0
                        ? (right_slope + 0.0) * (y + RAW_WIDTH / 2) * ((float) x / (RAW_HEIGHT / 2))
                        : -(left_slope - 0.0) * (y + RAW_WIDTH / 2) * ((float) x / (RAW_HEIGHT / 2)) - 0.5);
                // Adds a vertical term that grows with distance from the centre row, at 0.07 per
                // row.
                double src_y = y / factor_y + (y < 0 ? -y : y) * factor_theta;

                // Floors src_y. A cast alone truncates toward zero, so -2.3 would give -2;
                // subtracting 1 gives -3. At exactly 0.0 iy becomes -1 and dy becomes 1.0, so all
                // weight falls on row 0.
                int iy;
                if (src_y > 0.0) {
                    iy = (int) src_y;
                } else {
                    iy = (int) src_y - 1;
                }
                int ix;
                if (src_x > 0.0) {
                    ix = (int) src_x;
                } else {
                    ix = (int) src_x - 1;
                }

                // Fractional parts in [0, 1], used as the bilinear weights.
                double dy = src_y - iy;
                double dx = src_x - ix;

                int val;
                // The bounds test is on centred coordinates. The source index is then shifted by
                // the crop centre, left_base and y_offset.
                if (iy >= -half_height && iy < half_height && ix >= -half_width && ix < half_width) {
                    // bilinear interpolation of the four neighbouring pixels
                    double wx = 1.0 - dx;
                    // Java bytes are signed, so source pixels above 127 take part in the sum as
                    // negative numbers.
                    int row0 = (iy + center_base_y + y_offset) * width + ix;
                    double top = (1.0 - dy) * (image[row0 + center_base_x + left_base] * wx
                            + image[row0 + 1 + center_base_x + left_base] * dx);
                    int row1 = (iy + 1 + center_base_y + y_offset) * width + ix;
                    val = (int) (top + dy * (wx * image[row1 + center_base_x + left_base]
                            + dx * image[row1 + 1 + center_base_x + left_base]));
                } else {
                    val = 0;
                }

                if (val < -128) {
                    val = -128;
                }
                if (val > 128) {
                    val = 128;
                }

                // Stores row-major with RAW_HEIGHT columns, after shifting x and y back to start
                // at zero.
                corrected[((y + (RAW_WIDTH / 2)) * RAW_HEIGHT + x + (RAW_HEIGHT / 2))] = (byte) (val);
            }
        }

        // Rotates by 90 degrees: element (i, j) of the 316-row result becomes row j, column 315 -
        // i of a 412-row by 316-column image. The bitwise NOT inverts each value, so 0 becomes
        // 0xFF. For example, i = 0, j = 0 lands at index 315.
        byte[] rotated = new byte[RAW_WIDTH * RAW_HEIGHT];
        for (int i = 0; i < RAW_WIDTH; i++) {
            for (int j = 0; j < RAW_HEIGHT; j++) {
                rotated[(RAW_WIDTH * j) + (RAW_WIDTH - 1 - i)] = (byte) ~corrected[(i * RAW_HEIGHT) + j];
            }
        }
        return rotated;
    }

    @Deprecated
    protected byte[] getCImage() {
        message.setCommand(CTL_BM_REQUEST_TYPE_IN, CTL_GET_CIMAGE, (byte) 0, (byte) 0, (byte) 1, (byte) 0);
        if (message.sendCommand(mUsbDeviceConnection)) {
            byte[] carr = message.getCommandData().array();

            // Dimensions come from reply bytes 2 and 3 times 8, so 40 gives 320. Reply bytes are
            // signed, so values above 127 give negative sizes, which the check below rejects.
            width = carr[2] * 8;
            height = carr[3] * 8;

            Trace.d("width:" + width + " height:" + height);

            // fixed buffer of 1920 * 1080 bytes
            byte[] image = new byte[2073600];
            // Rejects sizes that are zero, negative or larger than the fixed buffer.
            if (width <= 0 || height <= 0 || width * height > image.length) {
                return null;
            }
            Arrays.fill(image, (byte) 0xFF);

            int size = width * height / IMG_LEN;
            int lastSize = width * height % IMG_LEN;

            for (int i = 0; i < size; i++) {
                byte[] arr = new byte[IMG_LEN];
                ioRead(arr);
                System.arraycopy(arr, 0, image, IMG_LEN * i, arr.length);
            }

            if (lastSize != 0) {
                byte[] arr = new byte[IMG_LEN];
                ioRead(arr);
                System.arraycopy(arr, 0, image, IMG_LEN * size, lastSize);
            }

            // Returns the whole fixed buffer; only the first width*height bytes come from the
            // device, and the rest stay 0xFF.
            return image;
        } else {
            return null;
        }
    }

    /**
     * Sends an image command with param1 set to 1 and waits up to TIMEOUT_FINGER for the reply. It
     * returns 1 when no reply data arrives, otherwise the error code parsed from the 20-byte reply
     * header.
     */
    protected int checkSpoofFinger() {
        HeaderPacket hp = new HeaderPacket();

        hp.setStart(START);
        hp.setCommand(CMD_GET_IMAGE);
        hp.setParam1(1);
        hp.setHeaderCheckSum();
        byte[] data = setFuncCommand(hp, null, TIMEOUT_FINGER);
        if (data == null) {
            return 1;
        }

        byte[] header = new byte[20];
        System.arraycopy(data, 0, header, 0, 20);
        hp.setBytes(header);
        return hp.getErrorCode();
    }

    /*
     *
     * Private Method Section
     *
     * */

    private byte[] setFuncCommand(final HeaderPacket header, final byte[] data) {
        return setFuncCommand(header, data, TIMEOUT_DEFAULT);
    }

    /**
     * Announces the total length, writes header and payload, then reads a 20-byte reply header
     * and, if the header reports extra data, fetches it. The result is the reply header followed
     * by the payload, or null if a control step fails.
     */
    private byte[] setFuncCommand(final HeaderPacket header, final byte[] data, final int timeout) {
        byte[] length;

        // send Command
        if (data != null) {

            // The extra checksum over the payload is set before getBytes is used for the length
            // and the write.
            header.setExtraCheckSum(header.getCheckSum(data));
            // Example: a 20-byte header plus 100 bytes of payload gives 120 = 0x00000078.
            length = ByteBuffer.allocate(4).putInt(header.getBytes().length + data.length).array();

        } else {

            // Without payload the length is 20, the header size alone.
            length = ByteBuffer.allocate(4).putInt(20).array();
        }
        byte[] l1 = new byte[2];
        byte[] l2 = new byte[2];

        System.arraycopy(length, 0, l1, 0, 2);
        System.arraycopy(length, 2, l2, 0, 2);

        // Splits the big-endian length into high and low halves; 120 gives 0x0000 and 0x0078.
        message.setCommand(CTL_BM_REQUEST_TYPE_IN, CTL_SET_FUNC_COMMAND, byteToShort(l1), byteToShort(l2));

        if (message.sendCommand(mUsbDeviceConnection)) {
            // Header and payload go out as one bulk write.
            if (header.getBytes() != null && data != null) {
                byte[] arr = new byte[header.getBytes().length + data.length];
                System.arraycopy(header.getBytes(), 0, arr, 0, header.getBytes().length);
                System.arraycopy(data, 0, arr, header.getBytes().length, data.length);
                ioWrite(arr);
                Trace.e("요청 : " + getHexString(header.getBytes()) + " + " + data.length + "Byte");
            } else if (header.getBytes() != null && data == null) {
                ioWrite(header.getBytes());
                Trace.e("요청 : " + getHexString(header.getBytes()));
            }
        } else {
            return null;
        }
        //bulkTransferIn
        byte[] reply = new byte[20];

        // Only this reply wait uses the caller's timeout; the other transfers use TIMEOUT_DEFAULT.
        ioRead(reply, timeout);

        HeaderPacket responsePacket = new HeaderPacket(reply);

        if (responsePacket.getExtraDataLen() != 0) {

            // Image replies size the payload from width*height in the header instead of the
            // extra-data length, and they update the shared width and height fields.
            if (responsePacket.getCommand() == CMD_GET_IMAGE) {
                width = responsePacket.getWidth();
                height = responsePacket.getHeight();

                byte[] arr = getExtraData((byte) responsePacket.getCommand(), width * height);
                if (arr == null) {
                    return null;
                }
                Trace.e("응답 : " + getHexString(responsePacket.getBytes()) + " + " + arr.length + "Byte");
                byte[] extraData = new byte[width * height + 20];
                System.arraycopy(reply, 0, extraData, 0, 20);
                System.arraycopy(arr, 0, extraData, 20, arr.length);
                return extraData;
            } else {
                byte[] arr = getExtraData((byte) responsePacket.getCommand(), responsePacket.getExtraDataLen());
                if (arr == null) {
                    return null;
                }
                Trace.e("응답 : " + getHexString(responsePacket.getBytes()) + " + " + arr.length + "Byte");
                byte[] extraData = new byte[responsePacket.getExtraDataLen() + 20];
                System.arraycopy(reply, 0, extraData, 0, 20);
                System.arraycopy(arr, 0, extraData, 20, arr.length);
                return extraData;
            }

        } else {
            Trace.e("응답 : " + getHexString(responsePacket.getBytes()));
            // With no extra data, the 20-byte reply is returned as is.
            return reply;
        }
    }

    /**
     * Asks for the payload of commandID and goes on only when reply byte 1 echoes that ID.
     * Otherwise, or if the request fails, it returns null.
     */
    private byte[] getExtraData(byte commandID, int size) {
        message.setCommand(CTL_BM_REQUEST_TYPE_IN, CTL_GET_EXTRA_DATA, commandID, (byte) 0, (byte) 0, (byte) 0);

        if (message.sendCommand(mUsbDeviceConnection)) {
            byte[] commandResult = message.getCommandData().array();
            if (commandID == commandResult[1]) {
                // Larger payloads are read as full chunks plus one exact-size read of the rest;
                // 130192 gives 7 chunks and 15504 bytes.
                if (size > IMG_LEN) {
                    int rem = size / IMG_LEN;
                    int last = size % IMG_LEN;

                    byte[] data = new byte[size];

                    for (int i = 0; i < rem; i++) {
                        byte[] arr = new byte[IMG_LEN];
                        ioRead(arr);
                        System.arraycopy(arr, 0, data, i * IMG_LEN, IMG_LEN);
                    }
                    byte[] arr = new byte[last];
                    ioRead(arr);
                    System.arraycopy(arr, 0, data, rem * IMG_LEN, last);
                    return data;
                } else {
                    // A payload of up to one chunk is read as a full chunk, and only the first
                    // size bytes are kept.
                    byte[] arr = new byte[IMG_LEN];
                    ioRead(arr);
                    byte[] data = new byte[size];
                    System.arraycopy(arr, 0, data, 0, size);
                    return data;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }


    private int ioRead(byte[] data) {
        return ioRead(data, TIMEOUT_DEFAULT);
    }

    private int ioRead(byte[] data, int timeout) {
        UsbDeviceConnection connection = mUsbDeviceConnection;
        if (connection == null) {
            return -1;
        } else {
            // Passes on bulkTransfer's result: the byte count on success, or a negative value on
            // failure.
            return connection.bulkTransfer(mEndpointIn, data, data.length, timeout);
        }
    }

    private int ioWrite(byte[] data) {
        UsbDeviceConnection connection = mUsbDeviceConnection;
        if (connection == null) {
            return -1;
        } else {
            return connection.bulkTransfer(mEndpointOut, data, data.length, TIMEOUT_DEFAULT);
        }
    }

    private short byteToShort(byte[] b) {
        // Combines two bytes big-endian; {0x01, 0x02} gives 0x0102.
        return (short) ((b[0] << 8 & 0xff00) | (b[1] & 0xff));
    }

    String getHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length);
        for (byte b : data)
            sb.append(String.format("%02X ", b));
        return sb.toString();
    }

    /**
     * Announces the array length in a control request, then writes the array over bulk OUT in
     * 512-byte pieces. It returns false for null or empty input or a failed request.
     */
    private boolean firmwarePre(byte[] arr) {
        if (arr == null || arr.length <= 0) {
            Trace.d("Firmware file error!!!");
            return false;
        }
        Trace.d("firmwarePre:" + arr.length);

        int length = arr.length;
        // Splits the length into 16-bit halves; 70000 = 0x00011170 gives 1 and 0x1170.
        short s1 = (short) ((length & 0xFFFF0000) >> 16);
        short s2 = (short) (length & 0xFFFF);

        byte CTL_FW_PRE = (byte) 0xCA;

        message.setCommand(CTL_BM_REQUEST_TYPE_IN, CTL_FW_PRE, s1, s2);
        if (message.sendCommand(mUsbDeviceConnection)) {

            int size = 512;

            byte[] buffer;

            // Rounds up, so 1300 bytes gives 3 writes of 512, 512 and 276 bytes.
            int count = arr.length / size;

            if (arr.length % size != 0) {
                count++;
            }

            for (int i = 0; i < count; i++) {

                if (i == count - 1 && arr.length % size != 0) {
                    buffer = new byte[arr.length % size];
                    System.arraycopy(arr, i * size, buffer, 0, arr.length % size);
                } else {
                    buffer = new byte[size];
                    System.arraycopy(arr, i * size, buffer, 0, size);
                }
                ioWrite(buffer);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends a single control request and reports whether it succeeded.
     */
    private boolean firmwareUpdate() {
        Trace.d("firmwareUpdate");
        byte CTL_FW_UPDATE = (byte) 0xCF;

        message.setCommand(CTL_BM_REQUEST_TYPE_IN, CTL_FW_UPDATE, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        if (message.sendCommand(mUsbDeviceConnection)) {
            return true;
        } else {
            return false;
        }
    }
}
