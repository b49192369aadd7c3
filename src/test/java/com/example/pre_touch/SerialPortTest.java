/*
 * Tests the app's serial channel methods against real files. listAvailablePorts must return
 * exactly the tty entries of /dev. Text sent through openSerialPort and writeData must arrive at
 * the line that Terminal provides as SerialLine, and bytes written from that line must come back
 * through readData. The errors test checks the replies for writing before opening, for a missing
 * path and for a regular file that stty rejects, and that a failed open leaves the port closed.
 */
package com.example.pre_touch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import terminal.Dart;
import terminal.SerialLine;
import terminal.Terminal;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {
    @Test
    public void listsTtyEntriesOfDev() {
        Terminal.build(Set.of());
        Object ports = Dart.call(Terminal.start(null), "listAvailablePorts", null).value;
        // Both lists are sorted before comparing, so the order in which the app returns ports does
        // not matter.
        assertEquals(Arrays.stream(new File("/dev").list()).filter(n -> n.startsWith("tty")).map(n -> "/dev/" + n).sorted().toList(),
                ((List<?>) ports).stream().sorted().toList());
    }

    @Test
    public void talksOverTheLine() throws Exception {
        Terminal.build(Set.of());
        MainActivity activity = Terminal.start(null);
        Terminal.drain();
        assertEquals("success: Serial port opened successfully",
                Dart.call(activity, "openSerialPort", Dart.arguments("{\"port\":\"" + SerialLine.PORT + "\",\"baudRate\":9600}")).toString());
        Dart.call(activity, "writeData", Dart.arguments("{\"data\":\"PEDIDO 12\\n\"}"));
        String received = "", read = "";
        // Polls every 20 ms for at most 3 seconds until the drained records contain the data.
        for (long end = System.currentTimeMillis() + 3000; !received.contains("PEDIDO 12\n") && System.currentTimeMillis() < end; Thread.sleep(20)) {
            received += String.join("", Terminal.drain());
        }
        assertEquals("serial: PEDIDO 12\n", received);
        ((SerialLine) Terminal.get("serial")).write("OK\r\n");
        for (long end = System.currentTimeMillis() + 3000; !read.equals("OK\r\n") && System.currentTimeMillis() < end; Thread.sleep(20)) {
            read += Dart.call(activity, "readData", null).value;
        }
        assertEquals("OK\r\n", read);
        assertEquals("success: Serial port closed successfully", Dart.call(activity, "closeSerialPort", null).toString());
    }

    @Test
    public void errors() throws Exception {
        Terminal.build(Set.of());
        MainActivity activity = Terminal.start(null);
        assertEquals("error ERROR: Serial port not open", Dart.call(activity, "writeData", Dart.arguments("{\"data\":\"x\"}")).toString());
        assertEquals("error ERROR: IOException: /tmp/pre_touch-none (No such file or directory)",
                Dart.call(activity, "openSerialPort", Dart.arguments("{\"port\":\"/tmp/pre_touch-none\",\"baudRate\":9600}")).toString());
        File plain = File.createTempFile("pre_touch", ".txt");
        plain.deleteOnExit();
        Dart.Reply notTty = Dart.call(activity, "openSerialPort", Dart.arguments("{\"port\":\"" + plain + "\",\"baudRate\":9600}"));
        // A regular file exists but is not a terminal, so the stty step fails; only the message's
        // start is checked.
        assertTrue(notTty.toString(), notTty.message.startsWith("IOException: stty: " + plain));
        // A failed open leaves no port to write to.
        assertEquals("error ERROR: Serial port not open", Dart.call(activity, "writeData", Dart.arguments("{\"data\":\"x\"}")).toString());
    }
}
