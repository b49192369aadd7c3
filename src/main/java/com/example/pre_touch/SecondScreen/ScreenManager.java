/*
 * Keeps one process-wide DisplayManager, taken from an Activity in init, and uses it to find a
 * secondary display that can host a Presentation.
 */
package com.example.pre_touch.SecondScreen;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

public class ScreenManager {
    private static final ScreenManager instance = new ScreenManager();
    private DisplayManager displayManager;

    public static ScreenManager getInstance() {
        return instance;
    }

    /**
     * Must run before getPresentationDisplays, which otherwise calls through a null
     * displayManager.
     */
    public void init(Activity activity) {
        displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
    }

    // Primeira tela que pode mostrar uma Presentation, ou null
    public Display getPresentationDisplays() {
        // Only displays in the presentation category are returned, so the built-in screen is not
        // among them.
        Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        return displays.length > 0 ? displays[0] : null;
    }
}
