// Host-side stand-in helper: what a stand-in printer makes of ESC/POS bytes, as readable text.
package terminal;

final class EscPos {
    private static final String[] ALIGN = {"left", "center", "right"};
    private static final String[] LEVEL = {"L", "M", "Q", "H"};

    private EscPos() {
    }

    /** Text as printed, one line per LF, each command as [name]. */
    static String describe(byte[] b, int off, int len) {
        StringBuilder s = new StringBuilder();
        int end = off + len;
        for (int i = off; i < end; i++) {
            int c = b[i] & 0xFF, cmd = i + 1 < end ? b[i + 1] & 0xFF : -1, n = i + 2 < end ? b[i + 2] & 0xFF : 0;
            if (c == 0x1B && cmd == '@') {
                s.append("[init]");
                i++;
            } else if (c == 0x1B && "a!EM-d".indexOf(cmd) >= 0) {
                // ESC/POS printers also accept the digits 48 to 50 for ESC a, ESC M and ESC -, and
                // read only bit 0 of ESC E; here 48 shows as "align 48", "font B" or "underline",
                // and any nonzero n as bold.
                s.append('[').append(cmd == 'a' ? (n < 3 ? ALIGN[n] : "align " + n)
                        : cmd == '!' ? (n == 0 ? "normal" : "mode " + n)
                        : cmd == 'E' ? (n == 0 ? "bold off" : "bold")
                        : cmd == 'M' ? (n == 0 ? "font A" : "font B")
                        : cmd == '-' ? (n == 0 ? "underline off" : "underline")
                        : "feed " + n).append(']');
                i += 2;
            } else if (c == 0x1D && cmd == '!') {
                s.append("[size ").append((n >> 4) + 1).append('x').append((n & 15) + 1).append(']');
                i += 2;
            } else if (c == 0x1D && cmd == 'V') {
                boolean feed = n == 65 || n == 66;
                s.append(feed ? "[cut feed " + (i + 3 < end ? b[i + 3] & 0xFF : 0) + "]" : "[cut]");
                i += feed ? 3 : 2;
            } else if (c == 0x1D && cmd == '(' && n == 'k' && i + 7 < end) {
                int size = (b[i + 3] & 0xFF) + ((b[i + 4] & 0xFF) << 8), fn = b[i + 6] & 0xFF, arg = b[i + 7] & 0xFF;
                s.append(fn == 67 ? "[qr size " + arg + "]"
                        : fn == 69 ? "[qr level " + LEVEL[(arg - 48) & 3] + "]"
                        : fn == 80 ? "[qr \"" + new String(b, i + 8, size - 3, java.nio.charset.StandardCharsets.ISO_8859_1) + "\"]"
                        : fn == 81 ? "[qr print]" : "[qr fn " + fn + "]");
                i += 4 + size;
            } else if (c == '\n' || c >= 0x20) {
                s.append((char) c);
            } else {
                s.append(String.format("[0x%02X]", c));
            }
        }
        return s.toString();
    }

    /** Records each printed line under the device's name. */
    static void print(String device, byte[] b, int off, int len) {
        for (String line : describe(b, off, len).split("\n")) {
            if (!line.isEmpty()) Terminal.record(device, line);
        }
    }
}
