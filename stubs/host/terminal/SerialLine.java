// Host-side stand-in: the terminal's serial line, a pseudo-terminal pair made with socat. The app
// opens PORT (in the build's own target/, so parallel builds do not clash); this class plays the
// device at the other end (PORT-peer).
package terminal;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class SerialLine implements Device {
    public static final String PORT = "target/ttyS0";
    private static final Path LINK = Path.of(PORT), PEER = Path.of(PORT + "-peer");
    private static SerialLine plugged;
    private Process socat;
    private FileInputStream peerIn;
    private FileOutputStream peerOut;

    @Override
    public void plug() {
        if (plugged != null) plugged.unplug();
        try {
            Files.deleteIfExists(LINK);
            Files.deleteIfExists(PEER);
            socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + LINK, "pty,raw,echo=0,link=" + PEER)
                    .inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
            for (long deadline = System.currentTimeMillis() + 5000; !(Files.exists(LINK) && Files.exists(PEER)); Thread.sleep(10)) {
                if (System.currentTimeMillis() > deadline || !socat.isAlive()) {
                    throw new IOException("socat made no " + PORT);
                }
            }
            peerIn = new FileInputStream(PEER.toFile());
            peerOut = new FileOutputStream(PEER.toFile());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        FileInputStream in = peerIn;
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                for (int n; (n = in.read(buffer)) > 0; ) Terminal.record("serial", new String(buffer, 0, n));
            } catch (IOException closed) {
                // unplugged
            }
        });
        reader.setDaemon(true);
        reader.start();
        plugged = this;
    }

    /** Sends text from the device's end of the line, and gives socat a moment to carry it over. */
    public void write(String text) {
        try {
            peerOut.write(text.getBytes());
            peerOut.flush();
            Thread.sleep(100);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void unplug() {
        if (socat == null) return;
        socat.destroy();
        socat.onExit().join();
        try {
            peerIn.close();
            peerOut.close();
            Files.deleteIfExists(LINK);
            Files.deleteIfExists(PEER);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        socat = null;
        plugged = null;
    }
}
