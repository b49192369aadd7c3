/*
 * Tests the barcode scanner helper and the scanner screen on the simulated terminal. The
 * terminal's service answers a scan with whatever code the test puts in its code field.
 * Asynchronous work is driven by until, which keeps running pending terminal work until a
 * condition holds.
 */
package com.altania.e1.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import terminal.SmartPosPrinterService;
import terminal.Terminal;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private SmartPosPrinterService service;

    @Before
    public void terminal() {
        // An empty list unplugs nothing, so every simulated device is present.
        Terminal.build(List.of());
        service = Terminal.get("smartpos");
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10 seconds, running pending work every 5 ms; on timeout it returns
        // quietly and the assertion after it reports the failure.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Terminal.idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void scanDeliversTheCodeOnceThenTheReceiverIsOff() throws Exception {
        service.code = "7891234567895";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> codes = new ArrayList<>();
        Scanner.init(activity, codes::add);
        Scanner.iniciaScanner();
        until(() -> !codes.isEmpty());
        // The code set in the service arrives exactly once.
        assertEquals(List.of("7891234567895"), codes);

        // A second broadcast carrying a code must not reach the callback, since the receiver was
        // unregistered after the first delivery.
        activity.sendBroadcast(new Intent("com.android.NYX_QSC_DATA").putExtra("qsc", "outro"));
        Terminal.idle();
        assertEquals(1, codes.size());
        Scanner.desativaScanner();
        // Deactivating logs a message containing "desativado" under the "Scanner" tag.
        assertTrue(ShadowLog.getLogsForTag("Scanner").stream().anyMatch(log -> log.msg.contains("desativado")));
    }

    @Test
    public void scannerScreenFinishesWithTheCodeOrNoResult() throws Exception {
        service.code = "ABC-123";
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityController<com.exemplo.Scanner.MainActivity> screen =
                Robolectric.buildActivity(com.exemplo.Scanner.MainActivity.class, Scanner.getScanner(caller)).setup();
        until(() -> screen.get().isFinishing());
        assertTrue(screen.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        // The screen finishes with RESULT_OK and the code in the "qsc" extra.
        assertEquals("ABC-123", shadowOf(screen.get()).getResultIntent().getStringExtra("qsc"));

        // With no code in the service, the read fails and logs -1, so the screen stays open.
        service.code = null;
        ActivityController<com.exemplo.Scanner.MainActivity> waiting = Robolectric.buildActivity(com.exemplo.Scanner.MainActivity.class, Scanner.getScanner(caller)).setup();
        until(() -> ShadowLog.getLogsForTag("Scanner").stream().anyMatch(log -> log.msg.equals("Scanner M11: -1")));
        waiting.get().onBackPressed();
        // Leaving with back and destroying the screen, with nothing read, leaves RESULT_CANCELED
        // and no result intent.
        waiting.pause().stop().destroy();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(waiting.get()).getResultCode());
        assertNull(shadowOf(waiting.get()).getResultIntent());
    }
}
