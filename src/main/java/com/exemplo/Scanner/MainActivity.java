/*
 * Starts the scanner when the screen is created and finishes with the first code read. The lido
 * flag tells onDestroy whether a read already happened.
 */
package com.exemplo.Scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.altania.e1.Scanner.Scanner;

/** Tela do leitor M11: lê um código e termina com ele no extra "qsc" (RESULT_OK). */
public class MainActivity extends Activity {
    private boolean lido;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView aviso = new TextView(this);
        aviso.setText("Aproxime o código do leitor");
        setContentView(aviso);
        // Runs once per code read: it records the read, stores the code as the result and closes
        // the screen.
        Scanner.init(this, codigo -> {
            lido = true;
            setResult(RESULT_OK, new Intent().putExtra("qsc", codigo));
            finish();
        });
        Scanner.iniciaScanner();
    }

    @Override
    protected void onDestroy() {
        // Only when no code came is the scanner deactivated here; ScannerTest shows that after one
        // delivery the receiver no longer reacts.
        if (!lido) Scanner.desativaScanner();
        super.onDestroy();
    }
}
