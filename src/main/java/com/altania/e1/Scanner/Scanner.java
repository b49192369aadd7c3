/*
 * Runs a hardware scan through shared static state. init stores the activity and listener, opens
 * the connection through conM11 and builds a receiver for the scan-data broadcast. iniciaScanner
 * registers that receiver, then asks the service to trigger a scan on a background thread. A
 * broadcast carrying a non-null "qsc" extra is passed to the listener and the receiver is
 * unregistered, so it stays registered only from a trigger until its first result. init must run
 * before iniciaScanner or desativaScanner, because both read mActivity and receiver.
 */
package com.altania.e1.Scanner;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;

import com.altania.e1.Comunicacao.ConM11;
import com.exemplo.Scanner.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Scanner {
    /**
     * One worker thread runs the trigger calls, so repeated iniciaScanner calls queue one after
     * another and never block the caller.
     */
    private static final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    private static final String TAG = "SCANNER M11";
    private static Activity mActivity;
    private static BroadcastReceiver receiver;
    private static final ConM11 conM11 = new ConM11();
    public interface OnScanListener{
        public void onScanResult(String result);
    }
    private static OnScanListener onScanListener;

    public static Intent getScanner(Context context){
        return new Intent(context, MainActivity.class);
    }

    public static void init(Activity activity, OnScanListener onScanListener){
        mActivity = activity;
        Scanner.onScanListener = onScanListener;
        conM11.abrir(mActivity);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.android.NYX_QSC_DATA".equals(intent.getAction())) {
                    String qsc = intent.getStringExtra("qsc");
                    // Broadcasts without the extra are ignored and leave the receiver registered
                    // for a later one.
                    if(qsc != null){
                        if(Scanner.onScanListener != null) Scanner.onScanListener.onScanResult(qsc);
                        // The receiver is removed after the first result, so a new scan needs
                        // another iniciaScanner call.
                        desativaScanner();
                    }
                }
            }
        };
    }

    private static void ativaScanner(){
        IntentFilter filter = new IntentFilter("com.android.NYX_QSC_DATA");
        mActivity.registerReceiver(receiver, filter);
    }

    public static void desativaScanner(){
        try{
            // Unregistering a receiver that is not registered throws IllegalArgumentException.
            // Catching it lets this run twice, once after a result and once from the failure path,
            // without crashing.
            mActivity.unregisterReceiver(receiver);
        }catch(IllegalArgumentException exception){
            Log.w("Scanner", "Receiver já estava desativado.");
            exception.printStackTrace();
        }
    }

    public static void iniciaScanner(){
        // The receiver is registered before the trigger is queued, so a result broadcast that
        // arrives quickly is not lost.
        ativaScanner();
        singleThreadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    int retorno = conM11.getPrinterService().triggerQscScan();
                    Log.i("Scanner", "Scanner M11: "+retorno);
                } catch (RemoteException e) {
                    // A failed remote call produces no broadcast, so the receiver is removed here.
                    desativaScanner();
                    e.printStackTrace();
                }
            }
        });
    }

    private static void sendTextAsKeystrokes(final String text) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Instrumentation mInstrumentation = new Instrumentation();
                for (char character : text.toCharArray()) {
                    mInstrumentation.sendCharacterSync(character);
                }
                // Simulate pressing the "Enter" key after typing the text
                mInstrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_ENTER);
            }
        }).start();
    }

}
