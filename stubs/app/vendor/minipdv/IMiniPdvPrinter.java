// Compile-side replacement of the MiniPDV (M8) vendor's printer service contract (AIDL): only what the app calls.
package vendor.minipdv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMiniPdvPrinter extends IInterface {
    void printerInit() throws RemoteException;

    void printText(String text) throws RemoteException;

    void printWrapPaper(int lines) throws RemoteException;

    /** Prints raw ESC/POS bytes; 0 or a negative code. */
    int sendRawData(byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements IMiniPdvPrinter {
        private static final String DESCRIPTOR = "vendor.minipdv.IMiniPdvPrinter";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMiniPdvPrinter asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IMiniPdvPrinter ? (IMiniPdvPrinter) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
