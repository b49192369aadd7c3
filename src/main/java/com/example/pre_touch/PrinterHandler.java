/*
 * Exposes thermal printing to a Flutter method channel through three routes: an internal printer
 * driven by Termica, an internal printer driven by PrinterManager, and raw USB bulk transfers to a
 * fixed list of vendor and product pairs. Every public method queues its work on one single-thread
 * executor, so listing and printing never run at the same time. Each task ends by posting a
 * success or an error to the UI thread through runOnUiThread. The ready flag is shared between the
 * PrinterManager connection callback and the executor thread, which polls it before using
 * PrinterManager. Every Termica connection is opened, used and closed within a single queued task.
 */
package com.example.pre_touch;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.altania.e1.Impressora.Termica;
import com.altania.minipdvm8.PrinterManager;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PrinterHandler {

    // Tamanho máximo de cada bloco enviado por bulkTransfer
    private static final int ICOD_CHUNK_SIZE = 512;

    // Pares (vendorId, productId) aceitos como impressora USB
    private static final int[][] USB_PRINTERS = {
            {0x0483, 0x7540},
            {0x0471, 0x0055},
            {0x0519, 0x2013}  // Massung Printer
    };

    /**
     * Used to get system services, as the context handed to both printer libraries, and to post
     * every channel reply on the UI thread.
     */
    private final Activity activity;
    // Single thread garante serialização — apenas uma impressão por vez
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Assigned only in the constructor.
     */
    private PrinterManager miniPrinterManager;
    /**
     * Set by the PrinterManager connection callback and read on the executor thread, hence
     * volatile; nothing sets it back to false, so once the service has connected every later wait
     * returns at once.
     */
    private volatile boolean miniPrinterReady = false;

    public PrinterHandler(Activity activity) {
        this.activity = activity;
        // Termica receives the activity here, before any queued task opens a connection.
        Termica.setActivity(activity);
        // The callback runs when the service connects; only after that does aguardarMiniPrinter
        // report the printer as usable.
        miniPrinterManager = new PrinterManager(activity, () -> {
            miniPrinterReady = true;
            Log.i("PrinterHandler", "Servico da impressora MiniPDV conectado");
        });
        // The service is started only on hardware PrinterManager recognizes; elsewhere the flag
        // stays false and printing takes the Termica path.
        if (miniPrinterManager.hasXChengPrinter(activity)) {
            miniPrinterManager.onPrinterStart();
        }
    }

    public void listarImpressorasDisponiveis(MethodChannel.Result result) {
        // Detection can open and close a Termica connection, so it runs on the executor, behind
        // any print already queued and off the UI thread.
        executor.execute(() -> {
            List<HashMap<String, Object>> printers = new ArrayList<>();

            // Internal entries come first, then one entry per supported USB device in UsbManager
            // order; an empty list is returned when nothing is found.
            if (isD2InternalAvailable()) {
                HashMap<String, Object> d2 = buildPrinter("internaD2", "Interna (D2)", "Impressora interna Sunmi/Tectoy");
                printers.add(d2);
            }

            if (isM10InternalAvailable()) {
                HashMap<String, Object> m10 = buildPrinter("internaM10", "Interna (M10)", "Impressora interna Altania");
                printers.add(m10);
            }

            for (UsbDevice usbDevice : getConnectedUsbPrinters()) {
                HashMap<String, Object> printer = buildPrinter(
                        "externaUSB",
                        getUsbPrinterLabel(usbDevice),
                        usbDevice.getDeviceName()
                );
                // USB entries also carry the numeric vendor and product IDs, and their detail
                // field holds the device path from UsbManager.
                printer.put("vendorId", usbDevice.getVendorId());
                printer.put("productId", usbDevice.getProductId());
                printers.add(printer);
            }

            activity.runOnUiThread(() -> result.success(printers));
        });
    }

    private HashMap<String, Object> buildPrinter(String type, String label, String detail) {
        HashMap<String, Object> printer = new HashMap<>();
        printer.put("type", type);
        printer.put("label", label);
        printer.put("detail", detail);
        // The connected flag is true for every entry, since only printers found present are added.
        printer.put("connected", true);
        return printer;
    }

    private String getUsbPrinterLabel(UsbDevice usbDevice) {
        // Only the third pair in USB_PRINTERS gets its own label; the other two pairs show the
        // generic one.
        if (usbDevice.getVendorId() == 0x0519 && usbDevice.getProductId() == 0x2013) {
            return "Massung Printer";
        }
        return "Externa USB";
    }

    private boolean isD2InternalAvailable() {
        // Joins the build fields and lower-cases them, then matches substrings; for example, any
        // field containing d2 anywhere makes this true. No connection is attempted here.
        String fingerprint = (Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL + " "
                + Build.DEVICE + " " + Build.PRODUCT).toLowerCase();
        return fingerprint.contains("sunmi")
                || fingerprint.contains("tectoy")
                || fingerprint.contains("d2")
                || fingerprint.contains("d2mini")
                || fingerprint.contains("d2 mini");
    }

    private boolean isM10InternalAvailable() {
        try {
            // A printer that PrinterManager recognizes counts as present without touching Termica.
            if (miniPrinterManager != null && miniPrinterManager.hasXChengPrinter(activity)) {
                return true;
            }

            // Otherwise a trial Termica connection is opened and closed at once; a non-zero code
            // from every model tried means no internal printer.
            int resultado = abrirConexaoInterna();
            if (resultado == 0) {
                Termica.FechaConexaoImpressora();
                return true;
            }
        } catch (Exception e) {
            Log.w("PrinterHandler", "Falha ao mapear impressora interna M10: " + e.getMessage());
            // The close is attempted in case the exception came after the connection opened; its
            // own failure is ignored.
            try {
                Termica.FechaConexaoImpressora();
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    private List<UsbDevice> getConnectedUsbPrinters() {
        List<UsbDevice> printers = new ArrayList<>();
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) return printers;

        // Keeps only devices whose IDs match a row in USB_PRINTERS; a null manager yields an empty
        // list.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (isSupportedUsbPrinter(device)) {
                printers.add(device);
            }
        }
        return printers;
    }

    private boolean isSupportedUsbPrinter(UsbDevice device) {
        // Linear scan over the pairs; vendor and product must both match within the same row.
        for (int[] id : USB_PRINTERS) {
            if (device.getVendorId() == id[0] && device.getProductId() == id[1]) {
                return true;
            }
        }
        return false;
    }

    public void imprimirCupomTeste(MethodChannel.Result result) {
        executor.execute(() -> {
            try {
                // A non-zero return is treated as failure, and the task ends without printing
                // anything or calling close.
                int resultado = Termica.AbreConexaoImpressora(5, "", "", 0);

                if (resultado != 0) {
                    activity.runOnUiThread(() -> result.error("CONEXAO_FALHOU", "Não foi possível conectar com a impressora. Código: " + resultado, null));
                    return;
                }

                // Each helper writes through the connection opened above, so the order of these
                // calls is the order on paper.
                imprimirCabecalho("LOJA EXEMPLO", "Rua da Automação, 123", "00.000.000/0000-00");
                imprimirLinhaDivisoria();
                imprimirTextoSimples("CUPOM NAO FISCAL", 1, 8, 0);
                imprimirLinhaDivisoria();
                imprimirItem("Produto A com nome grande", "R$ 15,50");
                imprimirItem("Produto B", "R$ 20,00");
                imprimirItem("Produto C", "R$ 5,25");
                imprimirLinhaDivisoria();
                imprimirTotal("TOTAL", "R$ 40,75");
                imprimirQRCode("https://elgindevelopercommunity.github.io/");
                imprimirTextoSimples("Obrigado pela preferência!", 1, 0, 0);
                Termica.AvancaPapel(10);
                Termica.Corte(1);
                // The close code itself is sent as the success value, so the caller receives it
                // whatever it is.
                int fechouResultado = Termica.FechaConexaoImpressora();
                activity.runOnUiThread(() -> result.success(fechouResultado));

            } catch (Exception e) {
                activity.runOnUiThread(() -> result.error("ERRO_DESCONHECIDO", "Ocorreu um erro durante a impressão.", e.getMessage()));
            }
        });
    }

    private void imprimirCabecalho(String nome, String endereco, String cnpj) {
        imprimirTextoSimples(nome, 1, 8, 16);
        imprimirTextoSimples(endereco, 1, 0, 0);
        imprimirTextoSimples("CNPJ: " + cnpj, 1, 0, 0);
    }

    private void imprimirTextoSimples(String texto, int alinhamento, int tamanho, int estilo) {
        // A newline is appended on every call, so each helper call prints on its own line.
        Termica.ImpressaoTexto(texto + "\n", alinhamento, tamanho, estilo);
    }

    private void imprimirLinhaDivisoria() {
        imprimirTextoSimples("------------------------------------------------", 1, 1, 0);
    }

    private void imprimirItem(String nome, String valor) {
        // Pads the name with spaces so that name plus value fill 48 characters; for example,
        // Produto B (9) and R$ 20,00 (8) get 31 spaces. When the two already reach 48 or more,
        // nothing is added and the line is sent unpadded.
        int larguraColuna = 48;
        int espacosNecessarios = larguraColuna - nome.length() - valor.length();
        if (espacosNecessarios > 0) {
            for (int i = 0; i < espacosNecessarios; i++) nome += " ";
        }
        imprimirTextoSimples(nome + valor, 0, 1, 0);
    }

    /**
     * Same padding rule as imprimirItem with a different size argument; TOTAL (5) and R$ 40,75 (8)
     * get 35 spaces.
     */
    private void imprimirTotal(String nome, String valor) {
        int larguraColuna = 48;
        int espacosNecessarios = larguraColuna - nome.length() - valor.length();
        if (espacosNecessarios > 0) {
            for (int i = 0; i < espacosNecessarios; i++) nome += " ";
        }
        imprimirTextoSimples(nome + valor, 0, 9, 0);
    }

    private void imprimirQRCode(String url) {
        // Each empty call prints a blank line, one before the code and one after it.
        imprimirTextoSimples("", 0, 0, 0);
        Termica.ImpressaoQRCode(url, 8, 2);
        imprimirTextoSimples("", 0, 0, 0);
    }

    public void imprimirViaICOD(String conteudo, MethodChannel.Result result) {
        // Toda a operação USB roda na thread dedicada para não bloquear a UI
        executor.execute(() -> {
            try {
                UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);

                UsbDevice printerDevice = null;
                // Only the first supported device in the list is used; any others are ignored.
                for (UsbDevice device : usbManager.getDeviceList().values()) {
                    if (isSupportedUsbPrinter(device)) {
                        printerDevice = device;
                        break;
                    }
                }

                if (printerDevice == null) {
                    Log.w("PrinterHandler", "Impressora não encontrada (VID=0x0483/PID=0x7540 ou VID=0x471/PID=0x55)");
                    activity.runOnUiThread(() -> result.error("NOT_FOUND", "Impressora não encontrada", null));
                    return;
                }

                // Without permission, the request is fired and the call fails at once instead of
                // waiting, so the caller has to retry after the user answers.
                if (!usbManager.hasPermission(printerDevice)) {
                    // From Android 12 on, a mutability flag is mandatory; mutable lets the
                    // platform add the device and the grant result to the broadcast intent.
                    PendingIntent pi = PendingIntent.getBroadcast(
                            activity, 0,
                            new Intent("com.example.pre_touch.USB_PERMISSION"),
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                    ? PendingIntent.FLAG_MUTABLE
                                    : PendingIntent.FLAG_UPDATE_CURRENT
                    );
                    usbManager.requestPermission(printerDevice, pi);
                    activity.runOnUiThread(() ->
                            result.error("NO_PERMISSION",
                                    "Permissão USB necessária — aceite a solicitação e tente novamente", null));
                    return;
                }

                UsbDeviceConnection connection = usbManager.openDevice(printerDevice);
                if (connection == null) {
                    activity.runOnUiThread(() -> result.error("OPEN_FAILED", "Falha ao abrir dispositivo USB", null));
                    return;
                }

                // Localiza endpoint bulk OUT na interface correta
                UsbInterface usbInterface = null;
                UsbEndpoint endpointOut = null;
                // The labelled break leaves both loops at the first bulk OUT endpoint, scanning
                // interfaces and then endpoints in index order.
                outer:
                for (int i = 0; i < printerDevice.getInterfaceCount(); i++) {
                    UsbInterface iface = printerDevice.getInterface(i);
                    for (int j = 0; j < iface.getEndpointCount(); j++) {
                        UsbEndpoint ep = iface.getEndpoint(j);
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT
                                && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            usbInterface = iface;
                            endpointOut = ep;
                            break outer;
                        }
                    }
                }

                // From here on, every early return closes the connection before replying.
                if (usbInterface == null || endpointOut == null) {
                    connection.close();
                    activity.runOnUiThread(() -> result.error("NO_ENDPOINT", "Endpoint de impressão não encontrado", null));
                    return;
                }

                // Passing true forces the claim, detaching any kernel driver bound to the
                // interface.
                if (!connection.claimInterface(usbInterface, true)) {
                    connection.close();
                    activity.runOnUiThread(() -> result.error("CLAIM_FAILED", "Falha ao reservar a interface USB", null));
                    return;
                }

                // Reset da impressora antes de enviar
                boolean enviado = connection.bulkTransfer(endpointOut, new byte[]{0x1B, 0x40}, 2, 3000) >= 0;

                // Envia em blocos de ICOD_CHUNK_SIZE bytes
                byte[] todosOsBytes = conteudo.getBytes("ISO-8859-1");
                // The content is encoded with one byte per character, and characters outside
                // ISO-8859-1 become '?'. Chunks go out in order, e.g. 1300 bytes are sent as 512,
                // 512 and 276. A failed transfer stops the sending.
                int offset = 0;
                while (enviado && offset < todosOsBytes.length) {
                    int tamanho = Math.min(ICOD_CHUNK_SIZE, todosOsBytes.length - offset);
                    byte[] chunk = Arrays.copyOfRange(todosOsBytes, offset, offset + tamanho);
                    // bulkTransfer returns the byte count or a negative value; only a negative
                    // value counts as failure, with a 3000 ms timeout per chunk.
                    enviado = connection.bulkTransfer(endpointOut, chunk, chunk.length, 3000) >= 0;
                    offset += tamanho;
                }

                // Avanço + corte
                byte[] feedECorte = {0x1B, 0x64, 0x05, 0x1D, 0x56, 0x41, 0x05};
                // Skipped once an earlier transfer has failed, so enviado covers the whole
                // sequence.
                enviado = enviado && connection.bulkTransfer(endpointOut, feedECorte, feedECorte.length, 3000) >= 0;

                // The interface and the connection are released whether or not the writes
                // succeeded, and before the reply is posted.
                connection.releaseInterface(usbInterface);
                connection.close();

                if (!enviado) {
                    activity.runOnUiThread(() -> result.error("WRITE_FAILED", "Falha ao enviar os dados para a impressora", null));
                    return;
                }
                activity.runOnUiThread(() -> result.success(0));

            } catch (Exception e) {
                // Also reached when getBytes throws UnsupportedEncodingException for the named
                // charset.
                Log.e("PrinterHandler", "Erro na impressão ICOD: " + e.getMessage(), e);
                activity.runOnUiThread(() -> result.error("ERRO", "Erro na impressão: " + e.getMessage(), null));
            }
        });
    }

    private int abrirConexaoInterna() {
        // Tries each model code in order and returns the first 0; if both fail, the code from the
        // last attempt is returned.
        int[] modelosParaTestar = {5, 6};
        int resultado = 0;
        for (int modelo : modelosParaTestar) {
            resultado = Termica.AbreConexaoImpressora(modelo, "", "", 0);
            if (resultado == 0) {
                Log.i("PrinterHandler", "Impressora interna conectada com modelo " + modelo);
                return resultado;
            }
            Log.w("PrinterHandler", "Falha ao conectar impressora interna com modelo " + modelo + ". Codigo: " + resultado);
        }
        return resultado;
    }

    private boolean aguardarMiniPrinter() {
        // Returns false at once when PrinterManager recognizes no printer, so the caller falls
        // back to Termica.
        if (miniPrinterManager == null || !miniPrinterManager.hasXChengPrinter(activity)) {
            return false;
        }
        // Starts the service again if the connection callback has not fired yet.
        if (!miniPrinterReady) {
            miniPrinterManager.onPrinterStart();
        }
        // Polls up to 20 times at 100 ms, so about two seconds, and stops early once the callback
        // sets the flag.
        for (int i = 0; i < 20 && !miniPrinterReady; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Restores the interrupt status and reports the printer as not ready.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return miniPrinterReady;
    }

    private boolean imprimirViaMiniPdvInterna(String conteudo) {
        if (!aguardarMiniPrinter()) {
            return false;
        }
        // A true result only means these three calls ran without throwing.
        miniPrinterManager.printerInit();
        miniPrinterManager.printText(conteudo + "\n");
        miniPrinterManager.printWrapPaper(5);
        return true;
    }

    public void imprimirViaInterna(String conteudo, MethodChannel.Result result) {
        executor.execute(() -> {
            try {
                // PrinterManager is tried first; Termica is used only when that printer is absent
                // or did not become ready within the wait.
                if (imprimirViaMiniPdvInterna(conteudo)) {
                    activity.runOnUiThread(() -> result.success(0));
                    return;
                }

                int resultado = abrirConexaoInterna();
                if (resultado != 0) {
                    activity.runOnUiThread(() -> result.error("CONEXAO_FALHOU", "Falha ao conectar impressora interna. Código: " + resultado, null));
                    return;
                }

                // Envia o texto linha a linha com seus próprios \n
                String[] linhas = conteudo.split("\n");
                for (String linha : linhas) {
                    Termica.ImpressaoTexto(linha + "\n", 0, 0, 0);
                }

                Termica.AvancaPapel(5);
                Termica.Corte(1);
                int fechouResultado = Termica.FechaConexaoImpressora();
                // A failed close is reported as an error even though the text has already been
                // sent.
                if (fechouResultado != 0) {
                    activity.runOnUiThread(() -> result.error("FECHAMENTO_FALHOU", "Impressao enviada, mas houve falha ao fechar a conexao. Codigo: " + fechouResultado, null));
                    return;
                }
                activity.runOnUiThread(() -> result.success(0));

            } catch (Exception e) {
                // The exception may come while a connection is open, so a close is attempted and
                // its own failure is ignored.
                try {
                    Termica.FechaConexaoImpressora();
                } catch (Exception ignored) {
                }
                activity.runOnUiThread(() -> result.error("ERRO", "Erro na impressão interna.", e.getMessage()));
            }
        });
    }
}
