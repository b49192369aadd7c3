// Host-side stand-in: the system's USB permission dialog. Each request is answered at once, as
// the person at the terminal would: granted unless a test's own call said otherwise; the
// PendingIntent then goes out with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED.
package terminal;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class PermissionDialog extends ShadowUsbManager {
    /** What the person answers. */
    public static volatile boolean grant = true;
    /** How many requests the dialog has shown. */
    public static volatile int shown;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        shown++;
        boolean granted = grant;
        if (granted) grantPermission(device);
        Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        try {
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
