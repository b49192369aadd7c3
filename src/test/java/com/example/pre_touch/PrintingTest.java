/*
 * Tests printing on the simulated terminal: the test receipt, plain text sent through the internal
 * service or the fallback printer, text sent to a USB printer in chunks, listing the available
 * printers, and opening and closing USB connections. Each test starts the activity with chosen
 * devices unplugged, then reads what each device received from the drained traffic log or from the
 * fake device's own record.
 */
package com.example.pre_touch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbEndpoint;

import com.altania.e1.Comunicacao.ConUSB;
import com.altania.e1.Impressora.Termica;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import terminal.Dart;
import terminal.PermissionDialog;
import terminal.SmartPosPrinterService;
import terminal.Terminal;
import terminal.UsbPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    /**
     * The names given are unplugged; startup traffic is drained so later reads hold only what each
     * test sends.
     */
    private static MainActivity start(String... unplugged) {
        Terminal.build(List.of(unplugged));
        MainActivity activity = Terminal.start(null);
        Terminal.drain();
        return activity;
    }

    private static Map<String, Object> texto(String texto) {
        // A mutable map holding the one "texto" argument.
        return new HashMap<>(Map.of("texto", texto));
    }

    private static boolean contains(byte[] data, String hex) {
        // ISO-8859-1 maps each byte to one char, so a substring search finds a byte sequence
        // inside raw output.
        return new String(data, StandardCharsets.ISO_8859_1).contains(new String(bytes(hex), StandardCharsets.ISO_8859_1));
    }

    private static byte[] bytes(String hex) {
        String[] parts = hex.split(" ");
        byte[] b = new byte[parts.length];
        // Parses space-separated hex, e.g. "1b 40" gives {0x1B, 0x40}; the cast lets "e9" become
        // the byte 0xE9.
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(parts[i], 16);
        return b;
    }

    private static String received(String device) {
        StringBuilder s = new StringBuilder();
        // Keeps only lines that start with the device name and ": ", dropping that prefix; the
        // drain also discards every other device's lines.
        for (String line : Terminal.drain()) if (line.startsWith(device + ": ")) s.append(line.substring(device.length() + 2)).append('\n');
        return s.toString();
    }

    @Test
    public void cupomTestePrintsTheReceiptOnTheSmartPosPrinter() {
        MainActivity activity = start();
        assertEquals(0, Dart.call(activity, "imprimirCupomTeste", null).value);
        byte[] printed = Terminal.<SmartPosPrinterService>get("smartpos").printed.toByteArray();
        String text = received("smartpos");
        // header centred, bold, double width; items and total padded to 48 columns
        assertTrue(text, text.contains("[center][normal][bold][size 2x1]LOJA EXEMPLO\n"));
        assertTrue(contains(printed, "1b 61 01 1b 21 00 1b 45 01 1d 21 10 4c 4f 4a 41"));
        // Each line fills 48 columns: "Produto B" is 9 chars, plus 31 spaces, plus "R$ 20,00" at 8
        // chars, gives 48.
        assertTrue(text.contains("Produto B" + " ".repeat(31) + "R$ 20,00\n"));
        assertTrue(text.contains("Produto A com nome grande" + " ".repeat(15) + "R$ 15,50\n"));
        // "TOTAL" is 5 chars, plus 35 spaces and 8 for the amount, again 48.
        assertTrue(text.contains("[left][normal][font B][bold]TOTAL" + " ".repeat(35) + "R$ 40,75\n"));
        assertTrue(text.contains("[qr size 8][qr level M][qr \"https://elgindevelopercommunity.github.io/\"][qr print]"));
        assertTrue(text.endsWith("Obrigado pela preferência!\n[feed 10]\n[cut feed 1]\n"));
        // The raw bytes end with feed 10 and then the cut command.
        assertTrue(contains(printed, "1b 64 0a 1d 56 41 01"));

        Terminal.unplug("smartpos");
        Terminal.unplug("minipdv");
        // With both internal printers gone, the call fails with CONEXAO_FALHOU and the message
        // ends with code -21.
        Dart.Reply reply = Dart.call(activity, "imprimirCupomTeste", null);
        assertEquals("CONEXAO_FALHOU", reply.code);
        assertTrue(reply.message, reply.message.endsWith("Código: -21"));
    }

    @Test
    public void viaInternaUsesTheMiniPdvServiceElseTermica() throws Exception {
        MainActivity activity = start();
        assertEquals(0, Dart.call(activity, "imprimirViaInterna", texto("Mesa 4\nTotal 12,00")).value);
        // The internal service gets an init, the text as given and a feed of 5.
        assertEquals("[init]\nMesa 4\nTotal 12,00\n[feed 5]\n", received("minipdv"));

        Terminal.unplug("minipdv");
        assertEquals(0, Dart.call(activity, "imprimirViaInterna", texto("Mesa 4\nTotal 12,00")).value);
        // Without that service the text goes to the other printer line by line, each line set to
        // left and normal, then feed 5 and a cut.
        assertEquals("[left][normal]Mesa 4\n[left][normal]Total 12,00\n[feed 5]\n[cut feed 1]\n", received("smartpos"));

        // type 6 through the SDK, from a worker thread as PrinterHandler's
        Terminal.plug("minipdv");
        // Opens with type 6, prints and closes; the three return codes must add up to 0.
        FutureTask<Integer> print = new FutureTask<>(() -> Termica.AbreConexaoImpressora(6, "", "", 0)
                + Termica.ImpressaoTexto("Oi\n", 2, 2, 0x11) + Termica.FechaConexaoImpressora());
        new Thread(print).start();
        while (!print.isDone()) Terminal.idle();
        assertEquals(0, (int) print.get());
        // Arguments 2, 2 and 0x11 come out as right alignment, underline and double size.
        assertEquals("[right][normal][underline][size 2x2]Oi\n", received("minipdv"));
        // Closing again gives -4, and opening type 3 gives -2.
        assertEquals(-4, Termica.FechaConexaoImpressora());
        assertEquals(-2, Termica.AbreConexaoImpressora(3, "", "", 0));
    }

    @Test
    public void viaIcodAsksPermissionThenSendsInChunksWithFeedAndCut() {
        MainActivity activity = start("printer");
        // With the printer unplugged, the call reports NOT_FOUND.
        assertEquals("NOT_FOUND", Dart.call(activity, "imprimirViaICOD", texto("x")).code);

        PermissionDialog.grant = false;
        Terminal.plug("printer"); // ConUSB asks too; the person refuses
        PermissionDialog.grant = true;
        // 1299 'A's plus 'é' make 1300 chars.
        String texto = "A".repeat(1299) + "é";
        // The first print is refused because permission was denied; the next one asks again and is
        // granted.
        assertEquals("NO_PERMISSION", Dart.call(activity, "imprimirViaICOD", texto(texto)).code);
        assertEquals(0, Dart.call(activity, "imprimirViaICOD", texto(texto)).value);
        List<byte[]> sent = Terminal.<UsbPrinter>get("printer").transfers;
        // Five transfers: the reset, two 512-byte chunks, the 276-byte remainder (1300 - 1024) and
        // feed plus cut.
        assertEquals(5, sent.size());
        assertArrayEquals(bytes("1b 40"), sent.get(0));
        assertEquals(512, sent.get(1).length);
        assertEquals(512, sent.get(2).length);
        // Index 275 is the last byte of the remainder, so 'é' went out as the single byte 0xE9.
        assertEquals((byte) 0xE9, sent.get(3)[275]);
        assertArrayEquals(bytes("1b 64 05 1d 56 41 05"), sent.get(4));

        Terminal.unplug("printer");
        // A printer whose bulk transfers always return -1 makes the write fail with WRITE_FAILED.
        new UsbPrinter() { // takes nothing in
            @Override
            protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
                return -1;
            }
        }.plug();
        Terminal.idle();
        assertEquals("WRITE_FAILED", Dart.call(activity, "imprimirViaICOD", texto(texto)).code);
    }

    @Test
    public void listsD2InternalAndSupportedUsbPrinters() {
        ShadowBuild.setManufacturer("SUNMI");
        MainActivity activity = start();
        new UsbPrinter("/dev/bus/usb/001/009", 0x0519, 0x2013).plug();
        List<Map<String, Object>> printers = (List<Map<String, Object>>) Dart.call(activity, "listarImpressorasDisponiveis", null).value;
        // With that manufacturer the list has both internal printers first, then the two USB
        // printers: the one attached by default and the one just added.
        assertEquals(4, printers.size());
        assertEquals("internaD2", printers.get(0).get("type"));
        assertEquals("internaM10", printers.get(1).get("type"));
        for (Map<String, Object> usb : printers.subList(2, 4)) {
            assertEquals("externaUSB", usb.get("type"));
            // The added vendor 0x0519 gets its own label, while the others are labelled "Externa
            // USB".
            assertEquals(usb.get("vendorId").equals(0x0519) ? "Massung Printer" : "Externa USB", usb.get("label"));
            assertTrue(usb.get("productId").equals(0x7540) || usb.get("productId").equals(0x2013));
        }

        ShadowBuild.setManufacturer("unknown");
        // With another manufacturer the first internal entry is gone; once the internal service is
        // unplugged, the other printer answers the probe and is listed first.
        Terminal.unplug("minipdv"); // the SmartPOS printer answers the probe
        printers = (List<Map<String, Object>>) Dart.call(activity, "listarImpressorasDisponiveis", null).value;
        assertEquals("internaM10", printers.get(0).get("type"));
        Terminal.unplug("smartpos");
        printers = (List<Map<String, Object>>) Dart.call(activity, "listarImpressorasDisponiveis", null).value;
        // With both internal printers gone, a USB printer heads the list.
        assertEquals("externaUSB", printers.get(0).get("type"));
    }

    @Test
    public void conUsbConnectsAnAttachedPrinterAtStartAndClosesItOnDetach() {
        start();
        UsbPrinter printer = Terminal.get("printer");
        // The printer attached at start was opened and sent the reset 1b 40.
        assertArrayEquals(bytes("1b 40"), printer.transfers.get(0));
        assertEquals("0483:7540", ConUSB.getModeloConectado());
        assertEquals(0, Termica.ImpressaoTexto("Oi\n", 2, 8, 0x11));
        // Alignment 2 gives 1b 61 02, style 8 gives the bold sequence 1b 45 01 (style 2 above gave
        // underline) and 0x11 gives 1d 21 11, followed by the text.
        assertArrayEquals(bytes("1b 61 02 1b 21 00 1b 45 01 1d 21 11 4f 69 0a"), printer.transfers.get(1));

        Terminal.unplug("printer");
        assertEquals("Desconectando 0483:7540", ShadowToast.getTextOfLatestToast());
        assertEquals("Nenhum dispositivo conectado", ConUSB.getModeloConectado());
        // After detaching, printing gives -4 because nothing is open.
        assertEquals(-4, Termica.ImpressaoTexto("x", 0, 0, 0));
        ConUSB.AbrirAuto();
        assertEquals("Nenhuma impressora USB Altania encontrada", ShadowToast.getTextOfLatestToast());
        // Opening by this model while it is absent gives -21, and an unknown model gives -3.
        assertEquals(-21, Termica.AbreConexaoImpressora(1, "0483:7540", "", 0));
        assertEquals(-3, Termica.AbreConexaoImpressora(1, "i9", "", 0));

        Terminal.plug("printer"); // attached while nothing is open: connected again
        // Plugging the printer in again while nothing is open connects it at once, sending a third
        // transfer, the reset.
        assertEquals(3, printer.transfers.size());
        assertArrayEquals(bytes("1b 40"), printer.transfers.get(2));
        assertEquals(0, Termica.FechaConexaoImpressora());
        // Reopening returns 0 at once; the reset is only sent after the pending work runs.
        assertEquals(0, Termica.AbreConexaoImpressora(1, "0483:7540", "", 0)); // set up once permission arrives
        Terminal.idle();
        assertArrayEquals(bytes("1b 40"), printer.transfers.get(3));
    }
}
