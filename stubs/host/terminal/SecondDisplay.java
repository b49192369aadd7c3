// Host-side stand-in: the terminal's customer-facing second display (Robolectric's), and what the app shows on it.
package terminal;

import android.app.Dialog;
import android.app.Presentation;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class SecondDisplay implements Device {
    private int displayId = -1;
    private final Map<Dialog, String> lastShown = new IdentityHashMap<>();

    @Override
    public void plug() {
        // an external display, to which Robolectric gives FLAG_PRESENTATION
        displayId = ShadowDisplayManager.addDisplay("w1024dp-h600dp", Display.TYPE_EXTERNAL);
    }

    @Override
    public void unplug() {
        ShadowDisplayManager.removeDisplay(displayId);
        displayId = -1;
    }

    /** One line for each presentation showing on this display whose content changed since the last call. */
    public List<String> newlyShown() {
        List<String> lines = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!(dialog instanceof Presentation) || !dialog.isShowing()
                    || ((Presentation) dialog).getDisplay().getDisplayId() != displayId) continue;
            List<String> texts = new ArrayList<>();
            String video = collect(dialog.getWindow().getDecorView(), texts);
            String line = video != null ? "video: " + video : "consumidos: " + String.join(" | ", texts);
            if (!line.equals(lastShown.put(dialog, line))) lines.add(line);
        }
        return lines;
    }

    private static String collect(View view, List<String> texts) {
        if (view instanceof VideoView) return shadowOf((VideoView) view).getVideoPath();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        String video = null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount() && video == null; i++) {
                video = collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return video;
    }
}
