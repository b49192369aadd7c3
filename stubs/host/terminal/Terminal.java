// Host-side stand-in: the POS terminal around the app. It holds the stand-in devices under the
// names the start uses, the finger on the readers, and what the devices received; start() does
// Android's part of launching the app.
package terminal;

import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import com.altania.e1.Comunicacao.ConUSB;
import com.altania.e1.Comunicacao.Conexao;
import com.example.pre_touch.MainActivity;
import com.example.pre_touch.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
    /** The running app, and the attach intent that starts it when a device is plugged before. */
    private static ActivityController<MainActivity> app;
    private static Intent launch;

    private Terminal() {
    }

    /** A new terminal with every stand-in device plugged in but those named. */
    public static void build(Collection<String> unplugged) {
        finger = null;
        app = null;
        launch = null;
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

    /**
     * Plugs a device back in. As Android does, a USB device that the manifest's usb_device_filter
     * names also reaches MainActivity as the attach intent: a new intent to the running app, or the
     * intent the app starts with.
     */
    public static void plug(String name) {
        Device device = get(name);
        device.plug();
        if (device instanceof UsbStandIn usb && inAppFilter(usb.device)) {
            Intent attach = usb.intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            if (app == null) launch = attach;
            else app.newIntent(attach);
        }
        idle();
    }

    /** Whether a usb-device of @xml/usb_device_filter matches the device's manufacturer and product. */
    private static boolean inAppFilter(UsbDevice device) {
        try (XmlResourceParser filter = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.usb_device_filter)) {
            for (int event = filter.next(); event != XmlResourceParser.END_DOCUMENT; event = filter.next()) {
                if (event != XmlResourceParser.START_TAG || !"usb-device".equals(filter.getName())) continue;
                String manufacturer = filter.getAttributeValue(null, "manufacturer-name");
                String product = filter.getAttributeValue(null, "product-name");
                if ((manufacturer == null || manufacturer.equals(device.getManufacturerName()))
                        && (product == null || product.equals(device.getProductName()))) return true;
            }
            return false;
        } catch (Exception e) {
            throw new IllegalStateException("usb_device_filter unreadable", e);
        }
    }

    public static void unplug(String name) {
        get(name).unplug();
        idle();
    }

    /** Starts the app in a new process: the manifest's InitializationProvider, then MainActivity with
     * the intent given, else the attach intent of a device plugged before. */
    public static MainActivity start(Intent intent) {
        ReflectionHelpers.setStaticField(ConUSB.class, "initialized", false);
        // A new process: androidx.startup runs each Initializer once per AppInitializer, and no
        // printer connection is open yet.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        Conexao.setTipo(0);
        Conexao.setTipoExterna(0);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.example.pre_touch.androidx-startup");
        app = Robolectric.buildActivity(MainActivity.class, intent != null ? intent : launch).setup();
        idle();
        return app.get();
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
