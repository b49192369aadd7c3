// Host-side stand-in: the base of every stand-in USB device of the terminal (printers, iDBio
// reader, Mivovex scanner). A connection opened on its UsbDevice hands its transfers here.
package terminal;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

public abstract class UsbStandIn implements Device {
    private static final Map<String, UsbStandIn> ATTACHED = new ConcurrentHashMap<>();
    public final UsbDevice device;

    protected UsbStandIn(UsbDevice device) {
        this.device = device;
    }

    /** A device with one configuration holding the given interfaces. */
    public static UsbDevice usbDevice(String name, int vendorId, int productId, String manufacturer,
                                      String product, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 100);
        configuration.setInterfaces(interfaces);
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, manufacturer, product, "1.0",
                new UsbConfiguration[]{configuration}, "SN-" + productId, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    /** An interface of the given class with the given endpoints. */
    public static UsbInterface usbInterface(int id, int interfaceClass, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(id, 0, "interface" + id, interfaceClass, 0, 0);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    static void unplugAll() {
        ATTACHED.clear();
    }

    static UsbStandIn attachedAs(UsbDevice device) {
        return device == null ? null : ATTACHED.get(device.getDeviceName());
    }

    /** Plugs the device in (permission not yet granted) and sends the attach broadcast. */
    @Override
    public void plug() {
        ATTACHED.put(device.getDeviceName(), this);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    }

    /** Takes the device away and sends the detach broadcast. */
    @Override
    public void unplug() {
        ATTACHED.remove(device.getDeviceName());
        shadowOf(usbManager()).removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    public boolean isPlugged() {
        return ATTACHED.get(device.getDeviceName()) == this;
    }

    private void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent(action));
    }

    /** The system's USB intent for this device. */
    Intent intent(String action) {
        return new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device);
    }

    static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** A bulk transfer on endpoint: OUT reads data from buffer, IN fills it. Bytes moved, or -1. */
    protected abstract int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout);

    /** A control transfer; IN requests (requestType bit 7) fill buffer. Bytes moved, or -1. */
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                  int offset, int length, int timeout) {
        return -1;
    }
}
