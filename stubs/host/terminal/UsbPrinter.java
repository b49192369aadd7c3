// Host-side stand-in: a USB thermal printer (printer-class interface with bulk OUT and bulk IN);
// the no-arg one is the terminal's own, 0483:7540. It prints what it receives as text.
package terminal;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UsbPrinter extends UsbStandIn {
    /** Each bulk OUT transfer received, in order. */
    public final List<byte[]> transfers = Collections.synchronizedList(new ArrayList<>());

    public UsbPrinter() {
        this("/dev/bus/usb/001/002", 0x0483, 0x7540);
    }

    public UsbPrinter(String name, int vendorId, int productId) {
        super(usbDevice(name, vendorId, productId, "USB", "Thermal printer",
                usbInterface(0, UsbConstants.USB_CLASS_PRINTER,
                        new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0))));
    }

    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        // The printer has no status to tell: a read times out.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) return -1;
        transfers.add(Arrays.copyOfRange(buffer, offset, offset + length));
        EscPos.print("printer", buffer, offset, length);
        return length;
    }
}
