// Host-side stand-in: the POS terminal around the app. It holds the stand-in devices under the
// names the start uses, the finger on the readers, and what the devices received; start() does
// Android's part of launching the app.
package terminal;

import android.content.Intent;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import com.altania.e1.Comunicacao.ConUSB;
import com.altania.e1.Comunicacao.Conexao;
import com.example.pre_touch.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

public final class Terminal {
    /** The finger NAME lying on both fingerprint readers, null when none. */
    public static volatile String finger;
    private static final List<String> RECEIVED = new ArrayList<>();
    private static final Map<String, Device> DEVICES = new LinkedHashMap<>();

    private Terminal() {
    }

    /** A new terminal with every stand-in device plugged in but those named. */
    public static void build(Collection<String> unplugged) {
        finger = null;
        drain();
        UsbStandIn.unplugAll();
        PermissionDialog.grant = true;
        DEVICES.clear();
        DEVICES.put("printer", new UsbPrinter());
        DEVICES.put("idbio", new IdBioReader());
        DEVICES.put("mivovex", new MivovexScanner());
        DEVICES.put("smartpos", new SmartPosPrinterService());
        DEVICES.put("minipdv", new MiniPdvPrinterService());
        DEVICES.put("display", new SecondDisplay());
        DEVICES.put("serial", new SerialLine());
        for (Map.Entry<String, Device> entry : DEVICES.entrySet()) {
            if (!unplugged.contains(entry.getKey())) entry.getValue().plug();
        }
    }

    public static Collection<String> names() {
        return DEVICES.keySet();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Device> T get(String name) {
        Device device = DEVICES.get(name);
        if (device == null) throw new IllegalArgumentException("no device " + name + ", only " + names());
        return (T) device;
    }

    public static void plug(String name) {
        get(name).plug();
        idle();
    }

    public static void unplug(String name) {
        get(name).unplug();
        idle();
    }

    /** Starts the app in a new process: the manifest's InitializationProvider, then MainActivity. */
    public static MainActivity start(Intent intent) {
        ReflectionHelpers.setStaticField(ConUSB.class, "initialized", false);
        // A new process: androidx.startup runs each Initializer once per AppInitializer, and no
        // printer connection is open yet.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        Conexao.setTipo(0);
        Conexao.setTipoExterna(0);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.example.pre_touch.androidx-startup");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** What a stand-in device received, as readable text. */
    public static void record(String device, String text) {
        synchronized (RECEIVED) {
            RECEIVED.add(device + ": " + text);
        }
    }

    /** What the devices received since the last drain. */
    public static List<String> drain() {
        synchronized (RECEIVED) {
            List<String> lines = new ArrayList<>(RECEIVED);
            RECEIVED.clear();
            return lines;
        }
    }
}
