// Host-side stand-in: the Control iD iDBio fingerprint reader on USB (CDC serial). It answers each
// command line from its own state: the templates stored by ID, the parameters set, and the finger
// lying on it (Terminal.finger).
package terminal;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

import br.com.peltemex.idbio.enums.EnumRetCodes;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import static br.com.peltemex.idbio.enums.EnumRetCodes.*;

public class IdBioReader extends UsbStandIn {
    private static final double THRESHOLD = 40;
    private static final UsbEndpoint IN = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    private static final UsbEndpoint OUT = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    private final Map<Long, String> templates = new TreeMap<>();
    private final Map<String, String> config = new HashMap<>();
    private final StringBuilder received = new StringBuilder();
    private final ArrayDeque<byte[]> replies = new ArrayDeque<>();
    private int sent;

    /** A failed command: its error code. */
    private static final class Fail extends RuntimeException {
        final EnumRetCodes code;

        Fail(EnumRetCodes code) {
            this.code = code;
        }
    }

    public IdBioReader() {
        super(usbDevice("/dev/bus/usb/001/011", 0x1d6b, 0x0b10, "Control iD", "iDBio",
                usbInterface(0, UsbConstants.USB_CLASS_COMM),
                usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA, IN, OUT)));
    }

    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                  int offset, int length, int timeout) {
        // Any host-to-device class request to an interface (0x21) counts as done for its full
        // length, and request, value, index and buffer are ignored; Android's controlTransfer
        // would carry the request out on the device. Every other request type fails with -1, so
        // this stub never reads anything back over control.
        return requestType == 0x21 ? length : -1;
    }

    @Override
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            received.append(new String(buffer, offset, length, StandardCharsets.ISO_8859_1));
            for (String command; (command = nextCommand()) != null; ) {
                if (!command.isBlank()) answer(command.split("\\|", -1));
            }
            return length;
        }
        try {
            if (replies.isEmpty()) wait(timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        byte[] reply = replies.peek();
        // In this stub, a read that finds no reply queued once the wait ends returns 0, whereas a
        // bulk read on Android that times out returns a negative value.
        if (reply == null) return 0;
        int n = Math.min(length, reply.length - sent);
        if (reply.length - sent - n == 1) n--; // "\r\n" stays in one chunk
        System.arraycopy(reply, sent, buffer, offset, n);
        sent += n;
        if (sent == reply.length) {
            replies.poll();
            sent = 0;
        }
        return n;
    }

    /** A command ends at '\n'. */
    private String nextCommand() {
        int at = received.indexOf("\n");
        if (at < 0) return null;
        String command = received.substring(0, at);
        received.delete(0, at + 1);
        return command;
    }

    private void answer(String[] f) {
        Terminal.record("idbio", f[0] + (f.length > 1 && f[1].length() <= 20 ? " " + f[1] : ""));
        String reply;
        try {
            reply = reply(f);
        } catch (Fail e) {
            reply = e.code.getCod() + blank(f[0]);
        } catch (RuntimeException e) {
            reply = ERROR_INVALID_ARGUMENT.getCod() + blank(f[0]);
        }
        if (reply == null) return;
        replies.add((reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        notifyAll();
    }

    private String reply(String[] f) {
        switch (f[0]) {
            case "GetDedo":
            case "GetDedoImmediate":
                return ok(image());
            case "GetFingerprint": {
                String template = template();
                return ok(image(), quality(template), withSum(template));
            }
            case "GetAdjustedImage":
                templates.put(Long.parseLong(f[1]), template());
                return ok();
            case "MatchFingerprint": {
                String template = template();
                double[] best = best(template);
                return code(best[1] >= Long.parseLong(f[1]) ? SUCCESS : ERROR_MATCHING, Math.round(best[1]), quality(template));
            }
            case "IdentifyBio": {
                String template = template();
                double[] best = best(template);
                return code(best[1] >= THRESHOLD ? SUCCESS : ERROR_MATCHING, (long) best[0], Math.round(best[1]), quality(template));
            }
            case "GetTemplate":
                return ok(withSum(stored(f[1])));
            case "ReadBio": {
                StringBuilder ids = new StringBuilder();
                for (long id : templates.keySet()) ids.append('|').append(id);
                return code(templates.isEmpty() ? WARNING_NO_IDS_ON_DEVICE : SUCCESS, templates.size()) + ids;
            }
            case "DeleteBio":
                if (templates.remove(Long.parseLong(f[1])) == null) throw new Fail(ERROR_NOT_FOUND);
                return ok();
            case "DeleteAll":
                templates.clear();
                return ok();
            case "MergeTemplates":
                return ok(withSum(merge(f[1], f[2], f[3])));
            case "MatchTemplates":
                return scored(score(f[1], f[2]));
            case "MatchTemplateByID":
                return scored(score(stored(f[1]), f[2]));
            case "ExtractTemplate": {
                byte[] pixels = Base64.getMimeDecoder().decode(f[3]);
                String template = iso(new FingerprintTemplate(new FingerprintImage(Integer.parseInt(f[1]), Integer.parseInt(f[2]), pixels)));
                return ok(quality(template), withSum(template));
            }
            case "GetConfig": {
                String value = config.get(f[1] + "|" + f[2]);
                if (value == null) throw new Fail(ERROR_NOT_FOUND);
                return ok(value);
            }
            case "SetConfig":
                config.put(f[1] + "|" + f[2], f[3]);
                return ok();
            case "UpdateFirmware":
                if (sum(f[1]) != Long.parseLong(f[2])) throw new Fail(ERROR_COMM_USB);
                Base64.getMimeDecoder().decode(f[1]);
                return ok();
            case "SaveTemplate":
                FingerprintCompatibility.importTemplate(Base64.getMimeDecoder().decode(f[2]));
                templates.put(Long.parseLong(f[1]), f[2]);
                return ok();
            case "GetDeviceIdentification":
                return ok("1.0.0", "SN-" + device.getProductId(), "iDBio");
            case "CancelCapture":
                return null;
            default:
                throw new Fail(ERROR_NOT_SUPPORTED);
        }
    }

    /** The fields after the code of an error reply, where the result object needs them all. */
    private static String blank(String command) {
        switch (command) {
            case "GetDedo":
            case "GetDedoImmediate":
                return "|0|0|0|";
            case "GetFingerprint":
                return "|0|0|0||0|0|";
            case "GetTemplate":
            case "MergeTemplates":
                return "|0|";
            case "ExtractTemplate":
                return "|0|0|";
            default:
                return "";
        }
    }

    private static String code(EnumRetCodes code, Object... fields) {
        StringBuilder reply = new StringBuilder().append(code.getCod());
        for (Object field : fields) reply.append('|').append(field);
        return reply.toString();
    }

    private static String ok(Object... fields) {
        return code(SUCCESS, fields);
    }

    private String scored(double score) {
        return code(score >= THRESHOLD ? SUCCESS : ERROR_MATCHING, Math.round(score));
    }

    private static String finger() {
        String finger = Terminal.finger;
        if (finger == null) throw new Fail(ERROR_NO_FINGER);
        return finger;
    }

    /** Width, height, checksum, Base64 of the finger's image. */
    private static String image() {
        return Fingers.WIDTH + "|" + Fingers.HEIGHT + "|" + withSum(Base64.getEncoder().encodeToString(Fingers.image(finger())));
    }

    private static String template() {
        return Base64.getEncoder().encodeToString(Fingers.isoTemplate(finger()));
    }

    private String stored(String id) {
        String template = templates.get(Long.parseLong(id));
        if (template == null) throw new Fail(ERROR_NOT_FOUND);
        return template;
    }

    private static String iso(FingerprintTemplate template) {
        return Base64.getEncoder().encodeToString(FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005, template));
    }

    private static FingerprintTemplate parse(String template) {
        return FingerprintCompatibility.importTemplate(Base64.getMimeDecoder().decode(template));
    }

    private static double score(String a, String b) {
        return new FingerprintMatcher(parse(a)).match(parse(b));
    }

    /** The stored ID whose template scores best against template, and that score. */
    private double[] best(String template) {
        FingerprintMatcher matcher = new FingerprintMatcher(parse(template));
        double[] best = {0, 0};
        for (Map.Entry<Long, String> entry : templates.entrySet()) {
            double score = matcher.match(parse(entry.getValue()));
            if (score > best[1]) best = new double[]{entry.getKey(), score};
        }
        return best;
    }

    /** Of three captures of one finger, the one closest to the other two. */
    private static String merge(String... captures) {
        String merged = null;
        double bestSum = -1;
        for (String capture : captures) {
            double sum = 0;
            for (String other : captures) {
                if (other == capture) continue;
                double score = score(capture, other);
                if (score < THRESHOLD) throw new Fail(ERROR_MERGING);
                sum += score;
            }
            if (sum > bestSum) {
                bestSum = sum;
                merged = capture;
            }
        }
        return merged;
    }

    /** The finger quality an ISO 19794-2 template holds in its first view. */
    private static int quality(String template) {
        return Base64.getMimeDecoder().decode(template)[26] & 0xFF;
    }

    private static String withSum(String base64) {
        return sum(base64) + "|" + base64;
    }

    private static long sum(String text) {
        long sum = 0;
        for (char c : text.toCharArray()) sum += c & 0xFF;
        return sum;
    }
}
