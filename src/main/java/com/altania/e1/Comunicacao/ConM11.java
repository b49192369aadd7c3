package com.altania.e1.Comunicacao;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import vendor.smartpos.ISmartPosPrinter;

/** Liga o serviço de impressão do terminal SmartPOS (M11), que também aciona o leitor de códigos. */
public class ConM11 {
    private static final ComponentName SERVICO =
            new ComponentName("com.nyx.printerservice", "com.nyx.printerservice.PrinterService");
    private volatile ISmartPosPrinter service;
    private volatile CountDownLatch conectado = new CountDownLatch(1);

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ISmartPosPrinter.Stub.asInterface(binder);
            conectado.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /** Pede a ligação; false quando o serviço não existe. A conexão chega depois, pelo looper principal. */
    public boolean abrir(Context context) {
        conectado = new CountDownLatch(1);
        return context.bindService(new Intent().setComponent(SERVICO), connection, Context.BIND_AUTO_CREATE);
    }

    /** Fora da thread principal, espera até 2 s pela conexão pedida em abrir. */
    public ISmartPosPrinter getPrinterService() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                conectado.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return service;
    }
}
