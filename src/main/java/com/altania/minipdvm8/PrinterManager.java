/*
 * Binds to the device's printer service and forwards print calls to it through its AIDL interface.
 * hasXChengPrinter only checks that the service can be resolved. onPrinterStart asks for the
 * binding, and the connection callback stores the interface and runs onConectado once it is
 * non-null. The print methods use service directly, so they must be called after onConectado has
 * run and before a disconnect clears it.
 */
package com.altania.minipdvm8;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import vendor.minipdv.IMiniPdvPrinter;

/** Impressora interna do MiniPDV M8, pelo serviço de impressão instalado no aparelho. */
public class PrinterManager {
    private static final String TAG = "PrinterManager";
    private static final ComponentName SERVICO =
            new ComponentName("com.xcheng.printerservice", "com.xcheng.printerservice.PrinterService");
    private final Activity activity;
    private final Runnable onConectado;
    /**
     * Volatile so that a write by the connection callbacks is seen by print calls on any thread.
     */
    private volatile IMiniPdvPrinter service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IMiniPdvPrinter.Stub.asInterface(binder);
            // onConectado does not run for a null interface, so Conexao's two-second wait for it
            // ends in -21.
            if (service != null) onConectado.run();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Until the service connects again, the print methods have no interface to call.
            service = null;
        }
    };

    /** onConectado roda na thread principal quando o serviço se liga. */
    public PrinterManager(Activity activity, Runnable onConectado) {
        this.activity = activity;
        this.onConectado = onConectado;
    }

    private static Intent servico() {
        return new Intent().setComponent(SERVICO);
    }

    public boolean hasXChengPrinter(Context context) {
        // Resolving the intent checks that the service is installed without binding it. Conexao
        // calls this before onPrinterStart and returns -21 when the check fails.
        return context.getPackageManager().resolveService(servico(), 0) != null;
    }

    public void onPrinterStart() {
        activity.bindService(servico(), connection, Context.BIND_AUTO_CREATE);
    }

    public void printerInit() {
        // A RemoteException here and in the other void calls is only logged, so the caller sees no
        // failure.
        try {
            service.printerInit();
        } catch (RemoteException e) {
            Log.e(TAG, "Falha em printerInit", e);
        }
    }

    public void printText(String texto) {
        try {
            service.printText(texto);
        } catch (RemoteException e) {
            Log.e(TAG, "Falha em printText", e);
        }
    }

    public void printWrapPaper(int linhas) {
        try {
            service.printWrapPaper(linhas);
        } catch (RemoteException e) {
            Log.e(TAG, "Falha em printWrapPaper", e);
        }
    }

    /** Bytes ESC/POS crus; 0 ou código negativo. */
    public int sendRawData(byte[] dados) {
        try {
            return service.sendRawData(dados);
        } catch (RemoteException e) {
            Log.e(TAG, "Falha em sendRawData", e);
            // -1 is also what Conexao.escrever returns when the SmartPOS service call fails.
            return -1;
        }
    }
}
