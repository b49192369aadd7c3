package br.com.peltemex.idbio;

import android.content.Context;
import android.os.HandlerThread;
import android.util.Log;

import br.com.peltemex.idbio.communication.DeviceListeners;
import br.com.peltemex.idbio.enums.EnumMessages;
import br.com.peltemex.idbio.enums.EnumStatus;

/**
 * The reader: one per app. Replies arrive on a HandlerThread of its own, so a caller may wait for
 * them on the main thread.
 */
public class IDBio extends DeviceListeners {
    public static final String TAG = "IDBio";
    private static IDBio instance;

    private volatile boolean connected = false;
    private volatile boolean processing = false;
    private USBHandler handler;

    public static synchronized IDBio getInstance() {
        if (instance == null) {
            instance = new IDBio();
        }
        return instance;
    }

    /**
     * Scans for the reader and asks for permission; CONNECTED follows once the port is open. A
     * second call drops the previous link first.
     */
    public void init(Context context) {
        if (usbManager != null) {
            try {
                usbManager.unregister();
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Receptor USB já removido");
            }
        }
        if (handler == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            handler = new USBHandler(thread.getLooper());
        }
        processing = false;
        usbManager = new USBManager(context);
        usbManager.setHandler(handler);
    }

    public void setConnected(EnumStatus status) {
        connected = status == EnumStatus.CONNECTED;
        sendOnChangeConnection(status);
    }

    public boolean isConnected() {
        return connected;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    public boolean isProcessing() {
        return processing;
    }

    /** Open to USBHandler, in this package. */
    @Override
    protected void receiveMessage(EnumMessages sendMessage, String response) {
        super.receiveMessage(sendMessage, response);
    }
}
