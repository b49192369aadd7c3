/*
 * Connects Flutter calls on one method channel to the native printer, serial port, secondary
 * display and two fingerprint readers. configureFlutterEngine builds the handlers, sets up the
 * second screen, starts the reader, replays the launch intent, then installs a dispatcher keyed on
 * the method name. Each branch answers its result once, either directly or through the handler it
 * hands the result to. A USB-attach intent, at launch or later, restarts the reader connection.
 */
package com.example.pre_touch;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.pre_touch.Biometria.ControlID;
import com.example.pre_touch.Biometria.Mivovex;
import com.example.pre_touch.SecondScreen.ConsumidosDisplay;
import com.example.pre_touch.SecondScreen.ScreenManager;
import com.example.pre_touch.SecondScreen.VideoDisplay;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class MainActivity extends FlutterActivity {
    MethodChannel methodChannel;
    Mivovex mivovex;
    ControlID controlID;
    /**
     * Static and overwritten by every incoming call, so it always refers to the result of the most
     * recent call.
     */
    public static MethodChannel.Result resultFlutter;
    private String CHANNEL = "samples.flutter.sammi/Printer";
    PrinterHandler printerHandler;
    SerialPortHandler serialPortHandler;
    Bundle bundle = new Bundle();

    private ScreenManager screenManager = ScreenManager.getInstance();
    @Nullable private Display secondaryDisplay = null;
    @Nullable private VideoDisplay videoDisplay = null;
    @Nullable private ConsumidosDisplay consumidosDisplay = null;

    /**
     * Both secondary views are built only when a presentation display is found. Otherwise they
     * stay null, and the second-screen calls below just answer success with null.
     */
    private void initSecondScreen(){
        screenManager.init(this);
        secondaryDisplay = screenManager.getPresentationDisplays();
        if(secondaryDisplay != null){
            videoDisplay = new VideoDisplay(this, secondaryDisplay,"/sdcard/Movies/video_02.mp4");
            consumidosDisplay = new ConsumidosDisplay(this, secondaryDisplay);
        }
        else Log.w("MainActivity", "Tela secundaria nao disponivel");
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        serialPortHandler = new SerialPortHandler();
        printerHandler = new PrinterHandler(this);
        // Handlers and displays are created before the channel handler is installed, so no call
        // can reach a null handler.
        initSecondScreen();
        controlID = new ControlID(this);
        controlID.init();

        // The launching intent may itself be a USB attach. Sending it through the same check
        // reconnects the reader, since controlID already exists at this point.
        onNewIntent(getIntent());

        BinaryMessenger binaryMessenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        methodChannel = new MethodChannel(binaryMessenger, CHANNEL);
        methodChannel.setMethodCallHandler((call, result) -> {
            bundle = new Bundle();
            // The shared field is set before dispatch. The printer and serial handlers receive it
            // and answer this call through it.
            resultFlutter = result;// call the respective handler
            // from method channel
            if (call.method.equals("imprimirCupomTeste")) {
                printerHandler.imprimirCupomTeste(resultFlutter);
            }
            else if(call.method.equals("imprimirViaICOD")) {
                String texto = call.argument("texto");
                printerHandler.imprimirViaICOD(texto,resultFlutter);
            }
            else if(call.method.equals("imprimirViaInterna")) {
                String texto = call.argument("texto");
                printerHandler.imprimirViaInterna(texto,resultFlutter);
            }
            else if (call.method.equals("listarImpressorasDisponiveis")) {
                printerHandler.listarImpressorasDisponiveis(resultFlutter);
            }
            else if (call.method.equals("d2SecondScreenVideo")){
                if(videoDisplay != null) videoDisplay.show();

                // Flutter gets success whether or not a display exists, so the Dart side cannot
                // tell if anything was shown.
                result.success(null);
            }
            else if (call.method.equals("d2SecondScreenConsumidos")){
                if(consumidosDisplay != null) {
                    // Requires an "args" map. Missing keys fall back to "" and to "0,00" for
                    // total, and items stays empty unless the value is an ArrayList. For example,
                    // {comanda: 12, mesa: null} gives update("12", "", "0,00", []).
                    HashMap<String, Object> json = call.argument("args");
                    ArrayList<Object> items = new ArrayList<>();
                    Object itemsObj = json.get("items");
                    if (itemsObj instanceof ArrayList)
                        items = (ArrayList<Object>) itemsObj;

                    consumidosDisplay.update(
                            Objects.toString(json.get("comanda"), ""),
                            Objects.toString(json.get("mesa"), ""),
                            Objects.toString(json.get("total"), "0,00"),
                            items
                    );
                    consumidosDisplay.show();
                }

                result.success(null);
            }
            else if (call.method.equals("idbioInit")) {
                //Inicializar o IDBio
                controlID.init();

                result.success(null);
            }
            else if (call.method.equals("idbioIsConnected")) {
                //Verifica se o IDBio esta conectado
                result.success(controlID.isConnected());
            }
            else if (call.method.equals("idbioCapture")) {
                //retornar string com biometria do IDBio
                result.success(controlID.capture());
            }
            else if (call.method.equals("idbioInsertBio")) {
                //Inserir biometria no IDBio
                HashMap<String, Object> json = call.argument("args");
                // Flutter's codec decodes Dart ints as Integer when they fit 32 bits and as Long
                // otherwise. Casting to Number accepts both, so 7 becomes 7L.
                long id = ((Number) json.get("id")).longValue();
                String digital = json.get("digital").toString();

                result.success(controlID.saveTemplate(id, digital));
            }
            else if (call.method.equals("idbioDeleteBio")) {
                //Remover biometria do IDBio
                long id = ((Number)call.argument("id")).longValue();

                result.success(controlID.deleteTemplate(id));
            }
            else if (call.method.equals("biometriaInit")) {
                //Inicializar o Mivovex
                try {
                    // A new reader object is made on each call. Native-library and other errors
                    // are caught so the call still answers. If the constructor throws, the
                    // previous instance stays in the field. The answer is true only if the reader
                    // in the field ends up ready.
                    mivovex = new Mivovex(this);
                    mivovex.initData();
                    mivovex.openDevice();
                } catch (UnsatisfiedLinkError e) {
                    Log.e("JNI Error", "Biblioteca nativa não encontrada: " + e.getMessage());
                } catch (Exception e) {
                    Log.e("General Error", "Erro ao inicializar o dispositivo: " + e.getMessage());
                }

                if(mivovex != null && mivovex.isReady()) mivovex.setBrightness("100");
                result.success(mivovex != null && mivovex.isReady());
            }
            else if (call.method.equals("biometriaCapture")) {
                //Identificar a digital no Mivovex e retornar o id encontrado
                HashMap<String, String> map = new HashMap<>();

                if(mivovex != null && mivovex.isReady()) {
                    mivovex.setBrightness("100");
                    // identify waits up to 10 s for a finger, so it runs off the UI thread
                    Mivovex leitor = mivovex;
                    new Thread(() -> {
                        map.put("id", String.valueOf(leitor.identify(10000)));
                        // Flutter results must be sent on the main thread, so the answer is posted
                        // back there after the blocking identify.
                        runOnUiThread(() -> result.success(map));
                    }).start();
                } else {
                    Log.w("MainActivity", "biometriaCapture ignorado: Mivovex nao conectado");
                    // "-1" is returned as a string, matching the string ids from a real capture,
                    // and tells Dart no reader was available.
                    map.put("id", "-1");
                    result.success(map);
                }
            }
            else if (call.method.equals("biometriaInsertBio")) {
                //Inserir biometria no Mivovex
                HashMap<String, Object> json = call.argument("args");

                if(mivovex != null && mivovex.isReady()) {
                    // id must decode as an Integer here, which Dart ints that fit 32 bits do.
                    // Unlike idbioInsertBio, it is not widened through Number.
                    mivovex.addUsers((Integer) json.get("id"), json.get("digital").toString());

                    // Answers true once addUsers returns; its own outcome is not checked.
                    result.success(true);
                } else {
                    Log.w("MainActivity", "biometriaInsertBio ignorado: Mivovex nao conectado");
                    result.success(false);
                }
            }
            else {

                // Any other name goes to the serial port handler. Names it does not know either
                // answer notImplemented.
                switch (call.method){
                    case "openSerialPort":
                        String port = call.argument("port");
                        // baudRate must be present, because the argument is unboxed straight to
                        // int.
                        int baudRate = call.argument("baudRate");
                        serialPortHandler.openSerialPort(port,baudRate,0,resultFlutter);
                        break;
                    case "writeData":
                        String data = call.argument("data");
                        serialPortHandler.writeData(data,resultFlutter);
                        break;
                    case "readData":
                        serialPortHandler.readData(resultFlutter);
                        break;
                    case "closeSerialPort":
                        serialPortHandler.closeSerialPort(resultFlutter);
                        break;
                    case "listAvailablePorts":
                        serialPortHandler.listAvailablePorts(resultFlutter);
                        break;
                    default:
                        result.notImplemented();
                }
            }

        });
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the USB device attached action triggers a reconnect. The null check covers an
        // intent that arrives before configureFlutterEngine has created controlID.
        if (intent != null && intent.getAction() != null &&
                intent.getAction().equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
            Log.i("MainActivity", "iDBio USB reconectado via onNewIntent");
            if (controlID != null) controlID.startConnection();
        }
    }
}
