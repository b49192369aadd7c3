// Host-side stand-in: the SmartPOS terminal's printer service (another app's bound service). It
// prints raw ESC/POS bytes as text, and triggerQscScan broadcasts the code in front of its scanner.
package terminal;

import android.content.ComponentName;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import vendor.smartpos.ISmartPosPrinter;

import static org.robolectric.Shadows.shadowOf;

public class SmartPosPrinterService extends ISmartPosPrinter.Stub implements Device {
    private static final ComponentName SERVICE =
            new ComponentName("com.nyx.printerservice", "com.nyx.printerservice.PrinterService");
    /** The code held in front of the scanner, null when none. */
    public volatile String code;
    /** Every byte printed. */
    public final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private volatile boolean plugged;

    /** Installs (binder) or removes (null) a service: resolvable and bindable, or neither. */
    static void install(ComponentName service, IBinder binder) {
        if (binder != null) shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(service);
        else shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeService(service);
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(service), service, binder);
    }

    @Override
    public void plug() {
        plugged = true;
        install(SERVICE, this);
    }

    @Override
    public void unplug() {
        plugged = false;
        install(SERVICE, null);
    }

    @Override
    public synchronized int sendRawData(byte[] data) throws RemoteException {
        if (!plugged) throw new DeadObjectException();
        printed.write(data, 0, data.length);
        EscPos.print("smartpos", data, 0, data.length);
        return 0;
    }

    @Override
    public int triggerQscScan() throws RemoteException {
        if (!plugged) throw new DeadObjectException();
        if (code == null) return -1;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.NYX_QSC_DATA").putExtra("qsc", code));
        return 0;
    }
}
