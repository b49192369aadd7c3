/*
 * Keeps one USB thermal printer connection in static state for the whole app. Opening a connection
 * takes two steps: abrir, abrirAttached or the automatic search picks a device and asks for
 * permission, and the broadcast receiver built in create calls setUpDevice when permission is
 * granted. setUpDevice opens the device, claims its printer interface and bulk endpoints, records
 * the link in Conexao and runs the printer's initialization. After that, escrever and ler do bulk
 * transfers on those endpoints, and fechar drains, releases and clears everything, also when the
 * printer is unplugged.
 */
package com.altania.e1.Comunicacao;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.startup.Initializer;

import com.altania.e1.Impressora.Config.dsImpressora;
import com.altania.e1.Impressora.Impressoras.ImplementacaoTermica;
import com.altania.e1.Impressora.Termica;
import com.altania.e1.Impressora.Utilidades.Utilidades;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Runs through androidx.startup as an Initializer; create does the one-time setup that every
 * static method here relies on (usbManager, mContext, permissionIntent).
 */
public final class ConUSB implements Initializer<UsbManager> {
    private static final String TAG = "ConUSB";
    private static final String ACTION_USB_PERMISSION = "com.altania.e1.USB_PERMISSION";
    /**
     * Overwritten by abrir while it scans and by the permission receiver with the device the
     * system granted.
     */
    private static UsbDevice device;
    private static UsbDeviceConnection usbConnection;
    private static UsbInterface intf;
    private static UsbEndpoint inEndpoint;
    private static UsbEndpoint outEndpoint;
    private static String connectedModel;
    /**
     * Model whose permission request is pending; it becomes connectedModel only after setUpDevice
     * claims the interface.
     */
    private static String permissionModel;
    /**
     * Used only to show toasts, including from the receiver and from abrirAuto during create.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context mContext;
    private static BroadcastReceiver usbReceiver;
    private static UsbManager usbManager;
    private static boolean initialized;
    private static PendingIntent permissionIntent;
    /**
     * True only while Termica.InicializaImpressora runs inside setUpDevice; isUsb exposes it.
     */
    private static boolean usb;
    private static int id = -1;

    public static void setModeloConectado(String modelo) {
        ConUSB.connectedModel = modelo;
    }

    public static String getModeloConectado() {
        // Callers get a readable placeholder instead of null when nothing is connected.
        return connectedModel != null ? connectedModel : "Nenhum dispositivo conectado";
    }

    /**
     * Public entry for the automatic search, which runs only when ImplementacaoTermica reports
     * unlocked; unlike the call in create, it shows a toast when no printer is found.
     */
    public static void AbrirAuto() {
        if (ImplementacaoTermica.isUnlocked()) {
            abrirAuto(true);
        }
    }

    /**
     * Connects the first device Utilidades.isAltaniaPrinter recognizes. HashMap iteration order is
     * not defined, so with several printers attached the one chosen is not fixed. report=false
     * suppresses only the "none found" toast.
     */
    private static void abrirAuto(boolean report) {
        String model;
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        Log.d(TAG, String.format("Found %d devices", deviceList.size()));

        while (deviceIterator.hasNext()) {
            UsbDevice candidate = deviceIterator.next();
            model = Utilidades.isAltaniaPrinter(candidate);
            if (model != null) {
                Log.d(TAG, "connecting device...");
                Toast.makeText(mContext, "Dispositivo detectado: " + model, Toast.LENGTH_SHORT).show();
                abrirAttached(candidate, model);
                return;
            }
        }
        if (report) {
            Toast.makeText(mContext, "Nenhuma impressora USB Altania encontrada", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns 0 once permission has been requested, not once the link is open; setUpDevice
     * finishes the work later. Returns -3 for a model Utilidades does not know and -21 when no
     * attached device matches. Previous connection state is dropped first.
     */
    static int abrir(String model) {
        cleanUSB();

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        Log.d(TAG, String.format("Found %d devices", deviceList.size()));

        dsImpressora.infoHW info = Utilidades.getPrinterInfo(model);
        if (info == null) {
            Log.e(TAG, String.format("[%s] is not support by E1", model));
            return -3;
        }
        while (deviceIterator.hasNext()) {
            device = deviceIterator.next();
            // A device matches only if VID, PID and the Utilidades.isPrinter check all agree with
            // the model's hardware info.
            if (device.getVendorId() == info.VID && device.getProductId() == info.PID && Utilidades.isPrinter(device)) {
                permissionModel = model;
                setModeloConectado(model);
                usbManager.requestPermission(device, permissionIntent);
                Log.d(TAG, String.format("[%s] found, requesting permission...", model));
                return 0;
            }
        }
        Log.e(TAG, String.format("[%s] is not connected/powered on", model));
        return -21;
    }

    /**
     * Same as the success path of abrir, for a device already chosen by the attach event or the
     * automatic search.
     */
    private static void abrirAttached(UsbDevice attachedDevice, String model) {
        cleanUSB();
        device = attachedDevice;
        permissionModel = model;
        setModeloConectado(model);
        usbManager.requestPermission(device, permissionIntent);
        Log.d(TAG, String.format("[%s] found, requesting permission...", model));
    }

    /**
     * Called only from the permission-granted branch of the receiver, with device set from the
     * permission intent.
     */
    private static void setUpDevice() {
        usbConnection = null;
        usbConnection = usbManager.openDevice(device);
        if (usbConnection == null) {
            Log.e(TAG, "Unable to open USB connection");
            Toast.makeText(mContext, "Impossível abrir conexão USB", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Encontrar a interface de impressora
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);

                // The first interface with the USB printer class wins; later ones are ignored.
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    intf = usbInterface;
                    break;
                }
            }

            // The null check works because cleanUSB cleared intf in abrir or abrirAttached before
            // the permission request.
            if (intf == null) {
                Log.e(TAG, "Device has no printer interface");
                Toast.makeText(mContext, "Dispositivo não tem interface de impressora", Toast.LENGTH_SHORT).show();
                usbConnection.close();
                return;
            }

            // Encontrar os endpoints de entrada e saída
            for (int i = 0; i < intf.getEndpointCount(); i++) {
                UsbEndpoint endpoint = intf.getEndpoint(i);

                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpoint = endpoint;
                } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    outEndpoint = endpoint;
                }
            }

            if (inEndpoint == null || outEndpoint == null) {
                Log.e(TAG, "Interface has no endpoints for I/O");
                Toast.makeText(mContext, "Dispositivo não tem endpoints para E/S", Toast.LENGTH_SHORT).show();
                usbConnection.close();
                return;
            }

            // The device is opened anew, so the first connection is closed first.
            usbConnection.close();
            usbConnection = usbManager.openDevice(device);
            // With force set to true, Android detaches any kernel driver bound to the interface
            // before claiming it.
            if (!usbConnection.claimInterface(intf, true)) {
                Log.e(TAG, "Error trying to claim interface");
                Toast.makeText(mContext, "Erro ao tentar reinvidicar interface (claim)", Toast.LENGTH_SHORT).show();
                usbConnection.close();
                return;
            }

            // Setting the model only at this point means a failed setup leaves connectedModel as
            // set earlier by setModeloConectado.
            connectedModel = permissionModel;

            // The detach handler acts only when tipoExterna is 1. The attach handler auto-connects
            // only while tipo is 0, so setting tipo here stops attach events from replacing this
            // printer.
            Conexao.setTipoExterna(1);
            Conexao.setTipo(Conexao.getTipoExterna());
            Conexao.setParam1(permissionModel);
            Conexao.setParam2(0);

            dsImpressora.infoHW info = Utilidades.getPrinterInfo(permissionModel);
            // id is -1 when the model has no hardware info.
            setId(info == null ? -1 : info.id);

            // isUsb and getId show USB mode and the printer id only while the printer is
            // initialized, then go back to false and -1 for all later callers.
            setUsb(true);
            Termica.InicializaImpressora();
            setUsb(false);
            setId(-1);

            Log.d(TAG, "Successfully opened USB connection");
            Toast.makeText(mContext, "Conexão USB aberta com sucesso", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error trying to open USB connection", e);
            Toast.makeText(mContext, "Erro ao tentar abrir conexão USB", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pending input is read and thrown away before release. If no connection is open, ler and
     * releaseInterface fail into their catch blocks, so the state is still cleared.
     */
    static void fechar() {
        if (device != null) {
            Log.d(TAG, "disconnecting device " + device);
        }
        if (connectedModel != null) {
            Log.d(TAG, String.format("device model: [%s]", connectedModel));
        }
        Log.d(TAG, String.format("Cleaned %d bytes from inEndpoint", ler(true)));
        try {
            usbConnection.releaseInterface(intf);
            usbConnection.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error trying to close USB connection", e);
        }
        cleanUSB();
        Log.d(TAG, "Successfully closed USB connection");
    }

    /**
     * Only drops references and does not close anything, so a connection must be closed before
     * this runs; usb and id are not touched.
     */
    private static void cleanUSB() {
        Log.d(TAG, "Clearing USB settings...");
        usbConnection = null;
        outEndpoint = null;
        inEndpoint = null;
        intf = null;
        device = null;
        connectedModel = null;
        permissionModel = null;
    }

    /**
     * A timeout of 0 makes bulkTransfer wait with no limit. The result is the byte count, or a
     * negative value on failure, and -1 if an exception is thrown, such as when no connection is
     * open.
     */
    static int escrever(byte[] data) {
        try {
            int result = usbConnection.bulkTransfer(outEndpoint, data, data.length, 0);
            Log.d(TAG, String.format("Wrote %d bytes to outEndpoint", result));
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error trying to write", e);
            return -1;
        }
    }

    /**
     * Reads up to 16 KiB with a 1 s timeout. A result of exactly 0 is retried up to five more
     * times, so a silent printer can block for about 6 s. A negative result is not retried. With
     * dump false, a read of 37 bytes is copied into a new 37-byte array and passed to
     * Conexao.setPrtData.
     */
    static int ler(boolean dump) {
        try {
            byte[] buffer = new byte[16 * 1024];
            int result = usbConnection.bulkTransfer(inEndpoint, buffer, buffer.length, 1000);
            if (result == 0) {
                for (int i = 0; i < 5; i++) {
                    result = usbConnection.bulkTransfer(inEndpoint, buffer, buffer.length, 1000);
                    if (result != 0) {
                        break;
                    }
                }
            }

            Log.d(TAG, String.format("Flush? %s", dump ? "true" : "false"));
            if (!dump && result > 0) {
                byte[] prtdata = new byte[result];
                System.arraycopy(buffer, 0, prtdata, 0, result);
                Conexao.setPrtData(prtdata);
            }

            Log.d(TAG, String.format("Read %d bytes from inEndpoint", result));
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error trying to read", e);
            return -1;
        }
    }

    @NonNull
    @SuppressLint("InlinedApi")
    @Override
    public UsbManager create(@NonNull Context context) {
        // A second call returns null without registering the receiver again or repeating the
        // startup search.
        if (initialized) {
            Log.e(TAG, "Class already initialized!");
            return null;
        }

        Log.d(TAG, "Initializing class...");

        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                Log.d(TAG, String.format("Action: %s", action != null ? action : "null"));

                if (ACTION_USB_PERMISSION.equals(action)) {
                    // Locks on the receiver object, so permission results are handled one at a
                    // time.
                    synchronized (this) {
                        device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        // Setup runs only if permission was granted and the intent carries a
                        // device; a denial only shows a toast.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (device != null) {
                                Log.d(TAG, "permission granted for device " + device);

                                Toast.makeText(mContext, "Permissão concedida", Toast.LENGTH_SHORT).show();

                                setUpDevice();
                            }
                        } else {
                            Log.d(TAG, "permission denied for device " + device);

                            Toast.makeText(mContext, "Permissão negada", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    UsbDevice attachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    String model;

                    // A newly attached printer is connected only while Conexao has no connection
                    // type set (0).
                    if (Conexao.getTipo() == 0) {
                        model = Utilidades.isAltaniaPrinter(attachedDevice);
                        if (model != null) {
                            Log.d(TAG, "connecting device...");
                            Toast.makeText(mContext, "Dispositivo detectado: " + model, Toast.LENGTH_SHORT).show();
                            abrirAttached(attachedDevice, model);
                        }
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    UsbDevice deviceDetachado = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // Closes only when the USB link is the active external connection and the
                    // removed device matches the connected model; Conexao is then reset as well.
                    if (Conexao.getTipoExterna() == 1 && Utilidades.isCurrentPrinter(deviceDetachado, connectedModel)) {
                        Log.d(TAG, "disconnecting device...");
                        Toast.makeText(mContext, "Desconectando " + connectedModel, Toast.LENGTH_SHORT).show();
                        fechar();
                        Conexao.cleanConnection(true);
                    }
                }
            }
        };

        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Setting the package limits the permission broadcast to this app's own receiver.
        Intent permissionRequest = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        // From API 31 a PendingIntent must state its mutability. FLAG_MUTABLE lets UsbManager add
        // EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to it. From API 33 the receiver is registered
        // as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            permissionIntent = PendingIntent.getBroadcast(context, 0, permissionRequest, PendingIntent.FLAG_MUTABLE);
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionIntent = PendingIntent.getBroadcast(context, 0, permissionRequest, PendingIntent.FLAG_MUTABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(usbReceiver, filter);
            }
        } else {
            permissionIntent = PendingIntent.getBroadcast(context, 0, permissionRequest, 0);
            context.registerReceiver(usbReceiver, filter);
        }

        // Must be set before abrirAuto below, which may show toasts through it.
        mContext = context;

        Log.d(TAG, "Successfully initialized");

        // Connects a printer that was already plugged in at startup, with no toast when none is
        // found; initialized is set only after this returns.
        abrirAuto(false);

        initialized = true;
        return usbManager;
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        // No other initializers must run first.
        return Collections.emptyList();
    }

    public static boolean isUsb() {
        return usb;
    }

    private static void setUsb(boolean usb) {
        ConUSB.usb = usb;
    }

    public static int getId() {
        return id;
    }

    private static void setId(int id) {
        ConUSB.id = id;
    }
}
