// Host-side stand-in: the MiniPDV (M8) printer service (another app's bound service); it prints
// text, feeds and raw ESC/POS bytes as text.
package terminal;

import android.content.ComponentName;
import android.os.DeadObjectException;
import android.os.RemoteException;

import java.nio.charset.StandardCharsets;

import vendor.minipdv.IMiniPdvPrinter;

public class MiniPdvPrinterService extends IMiniPdvPrinter.Stub implements Device {
    private static final ComponentName SERVICE =
            new ComponentName("com.xcheng.printerservice", "com.xcheng.printerservice.PrinterService");
    private volatile boolean plugged;

    @Override
    public void plug() {
        plugged = true;
        SmartPosPrinterService.install(SERVICE, this);
    }

    @Override
    public void unplug() {
        plugged = false;
        SmartPosPrinterService.install(SERVICE, null);
    }

    @Override
    public void printerInit() throws RemoteException {
        sendRawData(new byte[]{0x1B, '@'});
    }

    @Override
    public void printText(String text) throws RemoteException {
        sendRawData(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Override
    public void printWrapPaper(int lines) throws RemoteException {
        sendRawData(new byte[]{0x1B, 'd', (byte) lines});
    }

    @Override
    public int sendRawData(byte[] data) throws RemoteException {
        if (!plugged) throw new DeadObjectException();
        EscPos.print("minipdv", data, 0, data.length);
        return 0;
    }
}
