// The start: does the hosts' part and no more. It builds the stand-in terminal (stubs/host),
// starts the app as Android would, then sends each call of the FILE named by -Dcalls on the app's
// channel the way Dart would, printing each reply and what the stand-in devices received for it.
//
//   METHOD [json]     a call, the JSON object being invokeMethod's arguments
//   > finger NAME     the finger NAME lies on both fingerprint readers
//   > plug DEVICE     plugs a stand-in device back in; > unplug DEVICE takes it away
//   > serial TEXT     the other end of the serial line writes TEXT
//   # ...             a comment
// The app starts at the first call, so the '>' lines before it act before the app starts.

import com.example.pre_touch.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import terminal.Dart;
import terminal.SecondDisplay;
import terminal.SerialLine;
import terminal.Terminal;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private MainActivity app;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null || calls.isBlank() || calls.startsWith("$")) {
            throw new IllegalArgumentException("give the calls: mvn -q -Pstart test -Dcalls=FILE");
        }
        Terminal.build(Set.of());
        for (String line : Files.readAllLines(Path.of(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith(">")) {
                host(line.substring(1).trim());
                if (app != null) show(line);
                continue;
            }
            if (app == null) {
                app = Terminal.start(null);
                show("(app started)");
            }
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            Object arguments = Dart.arguments(space < 0 ? null : line.substring(space + 1));
            show(method + " -> " + Dart.call(app, method, arguments));
        }
        if (app == null) System.out.println("no call in " + calls);
    }

    private void host(String action) {
        String[] words = action.split(" ", 2);
        String what = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "finger":
                Terminal.finger = what;
                break;
            case "plug":
                Terminal.plug(what);
                break;
            case "unplug":
                Terminal.unplug(what);
                break;
            case "serial":
                Terminal.<SerialLine>get("serial").write(what);
                break;
            default:
                throw new IllegalArgumentException("unknown line: > " + action);
        }
    }

    /** Prints a line, then what the stand-in devices received since the last one, indented. */
    private void show(String line) throws InterruptedException {
        Thread.sleep(100); // lets the serial line's other end read what was written
        Terminal.idle();
        System.out.println(line);
        for (String received : Terminal.drain()) System.out.println("    " + received.replace("\n", "\n    "));
        for (String shown : Terminal.<SecondDisplay>get("display").newlyShown()) System.out.println("    display: " + shown);
    }
}
