/*
 * Checks the second fingerprint scanner through the Flutter channel. A template captured with the
 * other reader's call is enrolled under ID 7 and then identified, while an unknown finger gives
 * -1. A second test covers an absent scanner, refused and granted permission, and a capture with
 * no finger that ends only after waiting.
 */
package com.example.pre_touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.Set;

import terminal.Dart;
import terminal.PermissionDialog;
import terminal.Terminal;

@RunWith(RobolectricTestRunner.class)
public class MivovexTest {
    @Test
    public void identifiesEnrolledFinger() throws Exception {
        Terminal.build(Set.of());
        MainActivity app = Terminal.start(null);
        assertEquals(true, Dart.call(app, "biometriaInit", null).value);
        Terminal.finger = "ana";
        // The template comes from the other reader's capture call and is enrolled under ID 7 on
        // this scanner.
        String template = (String) Dart.call(app, "idbioCapture", null).value;
        assertEquals(true, Dart.call(app, "biometriaInsertBio",
                Dart.arguments("{\"args\":{\"id\":7,\"digital\":\"" + template + "\"}}")).value);
        Terminal.drain();
        // The finger on the scanner is identified as ID 7, given as a string in the map.
        assertEquals(Map.of("id", "7"), Dart.call(app, "biometriaCapture", null).value);
        // Identifying read exactly one image from the scanner.
        assertEquals("[mivovex: image of finger ana]", Terminal.drain().toString());
        Terminal.finger = "bia";
        // A finger that was never enrolled gives -1.
        assertEquals(Map.of("id", "-1"), Dart.call(app, "biometriaCapture", null).value);
    }

    @Test
    public void scannerAbsentNotPermittedOrNoFinger() throws Exception {
        Terminal.build(Set.of("mivovex"));
        MainActivity app = Terminal.start(null);
        Terminal.finger = "ana";
        assertEquals(false, Dart.call(app, "biometriaInit", null).value);
        long before = SystemClock.uptimeMillis();
        // With no scanner attached, capture answers -1 within a second instead of waiting for a
        // finger.
        assertEquals(Map.of("id", "-1"), Dart.call(app, "biometriaCapture", null).value);
        assertTrue(SystemClock.uptimeMillis() - before < 1000);

        Terminal.plug("mivovex");
        PermissionDialog.grant = false;
        // Permission is refused once, so init fails; after it is granted, init succeeds.
        assertEquals(false, Dart.call(app, "biometriaInit", null).value);
        PermissionDialog.grant = true;
        assertEquals(true, Dart.call(app, "biometriaInit", null).value);
        Terminal.finger = null;
        before = SystemClock.uptimeMillis();
        Dart.Reply waiting = new Dart.Reply();
        // Invokes the method straight through the executor so the test can watch the reply before
        // it arrives.
        app.getFlutterEngine().getDartExecutor().invokeMethod(Dart.CHANNEL, new MethodCall("biometriaCapture", null), waiting);
        // The call has not been answered yet, so the capture runs off the main thread.
        assertFalse(waiting.replied); // the UI thread is free while the scanner waits for a finger
        // Runs pending work for up to 30 seconds until the reply arrives.
        for (long end = System.currentTimeMillis() + 30000; !waiting.replied && System.currentTimeMillis() < end; Thread.sleep(5)) {
            Terminal.idle();
        }
        assertEquals(Map.of("id", "-1"), waiting.value);
        // The -1 reply came only after at least 10 seconds, so capture kept waiting for a finger
        // before giving up.
        assertTrue(SystemClock.uptimeMillis() - before >= 10000);
    }
}
