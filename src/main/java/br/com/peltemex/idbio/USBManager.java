/*
 * Finds the reader among the attached USB devices by its cleaned manufacturer and product names,
 * asks the user for permission, and on a grant opens a serial port at 115200 8N1. Bytes read from
 * the port are posted to USBHandler as MESSAGE_FROM_SERIAL_PORT messages. The constructor
 * registers a broadcast receiver before scanning, and that receiver handles the permission result
 * and detach events. unregister tears down the port, the connection and the receiver and reports
 * DISCONNECTED, and reconnecting repeats setFilter then configUSB. Connection status lives on the
 * IDBio singleton, and sendData and receiveData check it before touching serialPort.
 */
package br.com.peltemex.idbio;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import br.com.peltemex.idbio.enums.EnumStatus;

import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class USBManager {
    /**
     * The manufacturer must equal this after clearStringDevice. The product only has to contain
     * one of PRODUCT_NAMES, e.g. "iDBio-2" becomes "idbio2", which contains "idbio".
     */
    private static final String MANUFACTURER_NAME = "controlid";
    private static final String[] PRODUCT_NAMES = {"idbio", "idproxusb"};
    /**
     * Message code that USBHandler.handleMessage checks for, so both must use this constant.
     */
    protected static final int MESSAGE_FROM_SERIAL_PORT = 100001;
    private static final String ACTION_USB_PERMISSION = "br.com.peltemex.idbio.usb.USB_PERMISSION";
    private static final int BAUD_RATE = 115200;

    private UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbSerialDevice serialPort;

    private final Context context;

    /**
     * While this is null, read data is discarded and the empty-read reconnect is skipped.
     */
    private USBHandler mHandler;

    /**
     * The check is case-sensitive and stops at the first substring found. An empty array gives
     * false.
     */
    private static boolean hasMatchingSubstring(String string, String[] substrings) {
        for (String substring : substrings) {
            if (string.contains(substring)) {
                return true;
            }
        }
        return false;
    }

    private final UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] data) {
            try {
                if (mHandler != null) {
                    // Posted before the length check, so an empty read also reaches USBHandler and
                    // clears its partial reply.
                    mHandler.obtainMessage(MESSAGE_FROM_SERIAL_PORT, data).sendToTarget();

                    // An empty read is treated as a lost link: full teardown, a two-second sleep
                    // on the callback thread, then the receiver is registered again and the
                    // devices are scanned again.
                    if (data.length == 0) {
                        Log.d(IDBio.TAG,"Erro ao ler o dado da porta serial. Tentando reconectar");
                        unregister();
                        Thread.sleep(2000);
                        setFilter();
                        configUSB();
                    }
                }
            } catch (Exception e) {
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                e.printStackTrace(printWriter);
            }
        }
    };

    private class ConnectionThread extends Thread {
        @Override
        public void run() {
            // Reuses an existing port. Otherwise it builds one from the device and connection left
            // by configUSB and the permission receiver.
            if (serialPort == null) {
              serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
            }

            if (serialPort != null) {
                // Line settings and the read callback are applied only after open succeeds, and
                // CONNECTED is reported last.
                if (serialPort.open()) {
                    serialPort.setBaudRate(BAUD_RATE);
                    serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                    serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                    serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                    serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                    serialPort.read(mCallback);
                    IDBio.getInstance().setConnected(EnumStatus.CONNECTED);
                    Log.d(IDBio.TAG, "Lendo USB");
                }else if(serialPort instanceof CDCSerialDevice){
                    Log.d(IDBio.TAG, "USB driver não reconhecido");
                } else {
                    Log.d(IDBio.TAG, "USB driver não reconhecido");
                }
            } else {
                Log.d(IDBio.TAG, "USB driver não reconhecido (CDC)");
            }
        }
    }

    protected USBManager(Context context) {
        super();
        this.context = context;
        // The receiver must be registered first, because configUSB can call unregister, which
        // unregisters it.
        setFilter();
        configUSB();
    }

    private void configUSB() {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        Log.d(IDBio.TAG, usbDevices.size() + " devices conectados.");
        if (!usbDevices.isEmpty()) {
            boolean keep = true;
            for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
                // device keeps pointing at the matching entry. Each non-matching entry resets
                // device and connection to null, so both are null when nothing matches.
                device = entry.getValue();
                String manufacturerName = clearStringDevice(device.getManufacturerName());
                String productName = clearStringDevice(device.getProductName());
                Log.d(IDBio.TAG,"getManufacturerName: " + device.getManufacturerName() + " | getProductName: " + device.getProductName());
                Log.d(IDBio.TAG, "ProductID: " + device.getProductId() + " | VendorID: " + device.getVendorId());
                if (manufacturerName.equals(MANUFACTURER_NAME) && hasMatchingSubstring(productName, PRODUCT_NAMES)) {
                    Log.d(IDBio.TAG, "Conectando ao dispositivo: " + device.getProductName());
                    // The result arrives later through usbReceiver as an ACTION_USB_PERMISSION
                    // broadcast.
                    requestUserPermission();
                    keep = false;
                } else {
                    connection = null;
                    device = null;
                }
                if (!keep) {
                    break;
                }
            }
            // No matching device gets the same teardown as an empty device list.
            if (keep) {
                unregister();
            }
            return;
        }
        unregister();
    }

    /**
     * Removes all whitespace and hyphens and lowercases the rest, e.g. "Control iD" gives
     * "controlid". Null gives "", which never equals MANUFACTURER_NAME.
     */
    private String clearStringDevice(String data) {
        if (data == null) {
            return "";
        }
        return data.replaceAll("\\s+", "").replaceAll("-", "").toLowerCase();
    }

    /**
     * Must run only while usbReceiver is registered, since Android's unregisterReceiver throws
     * IllegalArgumentException otherwise. DISCONNECTED is reported before the port is closed. The
     * connection is dropped too, so the next permission grant opens the device again.
     */
    public void unregister() {
        IDBio.getInstance().setConnected(EnumStatus.DISCONNECTED);
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
        context.unregisterReceiver(usbReceiver);

    }

    public USBHandler getHandler() {
        return mHandler;
    }

    public void setHandler(USBHandler mHandler) {
        this.mHandler = mHandler;
    }

    private void setFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        try {
            // Android 13 and later require an export flag. Any exception from registering is
            // ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(usbReceiver, filter);
            }
        } catch (Exception ignored) {
        }
    }

    private void requestUserPermission() {
        Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
        permissionIntent.setPackage(context.getPackageName());
        // FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to the broadcast. setPackage
        // keeps it inside this app.
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, 0, permissionIntent,
                PendingIntent.FLAG_MUTABLE);
        usbManager.requestPermission(device, mPendingIntent);
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action or extras are ignored.
            if (intent.getAction() != null) {
                if (intent.getExtras() != null) {
                    if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
                        boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                        if (granted) {
                            Log.d(IDBio.TAG, "Uso Autorizado");
                            // Opens the device only when a scan found one and no connection is
                            // open yet.
                            if (connection == null && device != null) {
                                connection = usbManager.openDevice(device);
                                // run() performs the port setup directly on the calling thread, so
                                // onReceive returns only after the setup ends.
                                new ConnectionThread().run();
                            }
                        } else {
                            Log.d(IDBio.TAG, "Uso não autorizado");
                        }
                    } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                        Log.d(IDBio.TAG, "Seu receptor foi removido!");
                        unregister();
                    }
                }
            }
        }
    };

    /**
     * Relies on the IDBio connected flag rather than on serialPort itself. The write goes through
     * the port opened by ConnectionThread.
     */
    public void sendData(byte[] data) {
        if(IDBio.getInstance().isConnected()){
            serialPort.write(data);
        } else {
            Log.d(IDBio.TAG, "Command not send device disconnect");
        }
    }

    /**
     * Runs a synchronous exchange: one write, then a single read of up to 100 bytes. Only the
     * bytes actually read are copied, e.g. 12 bytes become a 12-character string, which is only
     * logged and not returned.
     */
    public void receiveData(byte[] data) {
        if(IDBio.getInstance().isConnected()){
            serialPort.syncOpen();
            serialPort.syncWrite(data, 0);
            byte[] buffer = new byte[100];
            int numberOfBytes = serialPort.syncRead(buffer, 0);
            if (numberOfBytes > 0) {
                byte[] newBuffer = new byte[numberOfBytes];
                System.arraycopy(buffer, 0, newBuffer, 0, numberOfBytes);
                String response = new String(newBuffer);
                Log.d(IDBio.TAG, "SYNC ---- " + response);
            }
            serialPort.syncClose();
        }
        else {
            Log.d(IDBio.TAG, "Command not send, iDBio disconnect");
        }
    }

}
