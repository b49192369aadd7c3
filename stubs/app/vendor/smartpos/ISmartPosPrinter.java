// Compile-side replacement of the SmartPOS terminal vendor's printer service contract (AIDL): only what the app calls.
package vendor.smartpos;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISmartPosPrinter extends IInterface {
    /** Prints raw ESC/POS bytes; 0 or a negative code. */
    int sendRawData(byte[] data) throws RemoteException;

    /** Reads a code and broadcasts it as "com.android.NYX_QSC_DATA" with the extra "qsc". */
    int triggerQscScan() throws RemoteException;

    abstract class Stub extends Binder implements ISmartPosPrinter {
        private static final String DESCRIPTOR = "vendor.smartpos.ISmartPosPrinter";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISmartPosPrinter asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISmartPosPrinter ? (ISmartPosPrinter) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
