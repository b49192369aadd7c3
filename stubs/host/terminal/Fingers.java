// Host-side stand-in: the fingers laid on the terminal's readers. Each NAME gives its own ridge
// pattern (a whorl around a seeded core with seeded ridge endings/bifurcations) and its template.
package terminal;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public final class Fingers {
    public static final int WIDTH = 316, HEIGHT = 412;
    private static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> TEMPLATES = new ConcurrentHashMap<>();

    private Fingers() {
    }

    /** Grayscale, row-major WIDTH x HEIGHT, dark ridges on a light background. */
    public static byte[] image(String name) {
        return IMAGES.computeIfAbsent(name, Fingers::draw).clone();
    }

    /** The finger's ISO 19794-2 (2005) template, made with SourceAFIS from its image. */
    public static byte[] isoTemplate(String name) {
        return TEMPLATES.computeIfAbsent(name, n -> FingerprintCompatibility.exportTemplates(
                TemplateFormat.ISO_19794_2_2005,
                new FingerprintTemplate(new FingerprintImage(WIDTH, HEIGHT, image(n))))).clone();
    }

    private static byte[] draw(String name) {
        // Unlike a real finger, which reads a little differently on each touch, a name always
        // draws the same pixels: the seed comes only from the name, and String.hashCode is fixed
        // by the Java spec.
        Random random = new Random(name.hashCode() * 7919L + name.length());
        double cx = WIDTH / 2.0, cy = HEIGHT / 2.0, ax = 140, ay = 190;
        double coreX = cx + (random.nextDouble() - 0.5) * 80, coreY = cy + (random.nextDouble() - 0.5) * 100;
        double period = 8.5 + random.nextDouble() * 1.5, squash = 0.7 + random.nextDouble() * 0.4;
        double[] warp = new double[3];
        for (int i = 0; i < warp.length; i++) warp[i] = random.nextDouble() * 2 * Math.PI;
        int count = 30;
        double[] dx = new double[count], dy = new double[count], sign = new double[count];
        for (int i = 0; i < count; ) {
            double x = cx + (random.nextDouble() * 2 - 1) * ax * 0.85, y = cy + (random.nextDouble() * 2 - 1) * ay * 0.85;
            boolean fits = Math.pow((x - cx) / ax, 2) + Math.pow((y - cy) / ay, 2) < 0.7
                    && Math.hypot(x - coreX, y - coreY) > 30;
            for (int j = 0; j < i && fits; j++) fits = Math.hypot(x - dx[j], y - dy[j]) > 24;
            if (!fits) continue;
            dx[i] = x;
            dy[i] = y;
            sign[i++] = random.nextBoolean() ? 1 : -1;
        }
        byte[] pixels = new byte[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                double edge = Math.pow((x - cx) / ax, 2) + Math.pow((y - cy) / ay, 2);
                double inside = Math.max(0, Math.min(1, (1 - edge) * 8));
                double r = Math.hypot((x - coreX) * squash, y - coreY)
                        + 6 * Math.sin(x / 37.0 + warp[0]) + 6 * Math.sin(y / 43.0 + warp[1])
                        + 4 * Math.sin((x + y) / 29.0 + warp[2]);
                double phase = 2 * Math.PI * r / period;
                for (int i = 0; i < count; i++) phase += sign[i] * Math.atan2(y - dy[i], x - dx[i]);
                double value = 128 + 127 * Math.cos(phase);
                pixels[y * WIDTH + x] = (byte) Math.round(255 - inside * (255 - value));
            }
        }
        return pixels;
    }
}
