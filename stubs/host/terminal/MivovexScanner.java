// Host-side stand-in: the Mivovex fingerprint scanner on USB (vendor class, bulk IN and OUT). It
// answers NScanFM's control requests and serves the raw sensor image of the finger on it
// (Terminal.finger), laid out so that NScanFM's restoration gives back Fingers.image(finger).
package terminal;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

import com.mivovex.SDK.AndroidBSP.NScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MivovexScanner extends UsbStandIn {
    private static final int W = Fingers.WIDTH, H = Fingers.HEIGHT;
    /** EEPROM crop points (x, y): top-left, top-right, bottom-left, bottom-right; a plain rectangle. */
    private static final short[] CROP = {8, 20, 308, 20, 8, 320, 308, 320};
    private final int[] ledPwm = {0, 50, 30};
    private ByteBuffer pending;

    public MivovexScanner() {
        super(usbDevice("/dev/bus/usb/001/021", NScanner.VENDOR_ID, NScanner.PRODUCT_ID, "Mivovex", "NScan FM",
                usbInterface(0, UsbConstants.USB_CLASS_VENDOR_SPEC,
                        new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                        new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0))));
    }

    @Override
    protected synchronized int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                               int offset, int length, int timeout) {
        byte[] answer;
        switch (request) {
            case 0xC2: answer = new byte[]{1, 3}; break; // board init: version 1.3
            case 0xC3: answer = new byte[0]; break; // CMOS init
            case 0xC1: answer = new byte[]{0, 0, (byte) (Terminal.finger == null ? 1 : 0)}; break; // touch
            case 0xD8: answer = new byte[]{1, (byte) ledPwm[1], 2, (byte) ledPwm[2]}; break;
            case 0xD7:
                if (value < 1 || value > 2) return -1;
                ledPwm[value] = index;
                answer = new byte[]{0, (byte) value, (byte) index};
                break;
            case 0xD2:
                ByteBuffer eeprom = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
                eeprom.position(12);
                for (short point : CROP) eeprom.putShort((short) (point * 2));
                pending = eeprom.flip();
                answer = new byte[0];
                break;
            case 0xDC:
                String finger = Terminal.finger;
                Terminal.record("mivovex", finger == null ? "image without a finger" : "image of finger " + finger);
                pending = ByteBuffer.wrap(raw(finger == null ? null : Fingers.image(finger)));
                answer = new byte[0];
                break;
            default:
                return -1;
        }
        int n = Math.min(length, answer.length);
        System.arraycopy(answer, 0, buffer, offset, n);
        return n;
    }

    @Override
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT || pending == null || !pending.hasRemaining()) return -1;
        int n = Math.min(length, pending.remaining());
        pending.get(buffer, offset, n);
        return n;
    }

    /**
     * The raw W x H sensor image whose restoration is the given image: for each raw pixel, the
     * restored pixel that samples it (restoreWidthHeightSimultaneously with CROP, inverted), as
     * signed values 0..127 that the restoration's inversion turns back into light 255..128.
     */
    private static byte[] raw(byte[] image) {
        double factorX = (double) H / (CROP[2] - CROP[0]), factorY = (double) W / (CROP[5] - CROP[1]);
        int columnBase = (CROP[2] - CROP[0]) / 2 + CROP[0];
        int rowBase = (CROP[5] - CROP[1]) / 2 + (int) (CROP[1] - (W / 2 * 0.07 - 0.5));
        byte[] raw = new byte[W * H];
        for (int row = 0; row < H; row++) {
            double sy = row - rowBase;
            double y = sy / (1 / factorY + (sy < 0 ? -0.07 : 0.07));
            for (int column = 0; column < W; column++) {
                double sx = column - columnBase;
                double x = sx > 0 ? sx * factorX : (sx + 0.5) * factorX;
                int value = image == null ? 255 : sample(image, W / 2 - 1 - y, x + H / 2);
                raw[row * W + column] = (byte) ((255 - value) >> 1);
            }
        }
        return raw;
    }

    /** Bilinear sample of a W x H image at (x, y); white outside. */
    private static int sample(byte[] image, double x, double y) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        if (x0 < 0 || y0 < 0 || x0 + 1 >= W || y0 + 1 >= H) return 255;
        double dx = x - x0, dy = y - y0;
        int i = y0 * W + x0;
        return (int) Math.round((1 - dy) * ((1 - dx) * (image[i] & 0xFF) + dx * (image[i + 1] & 0xFF))
                + dy * ((1 - dx) * (image[i + W] & 0xFF) + dx * (image[i + W + 1] & 0xFF)));
    }
}
