/*
 * Checks, under Robolectric, what the app's second-screen channel methods put on the customer
 * display. d2SecondScreenVideo must show a dialog whose video view is started,
 * d2SecondScreenConsumidos must show an order summary that the next order replaces, and when
 * Terminal.build is given "display" both calls still succeed but no dialog appears. Each test
 * builds the terminal, starts MainActivity, sends calls through Dart.call as the Dart side would,
 * and reads SecondDisplay.newlyShown.
 */
package com.example.pre_touch;

import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.util.List;
import java.util.Set;

import terminal.Dart;
import terminal.SecondDisplay;
import terminal.Terminal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecondScreenTest {
    /**
     * Builds the arguments map for an order; items is pasted raw between the brackets, so it must
     * be zero or more JSON objects joined by commas.
     */
    private static Object order(String comanda, String mesa, String items, String total) throws Exception {
        return Dart.arguments("{\"args\":{\"comanda\":\"" + comanda + "\",\"mesa\":\"" + mesa
                + "\",\"total\":\"" + total + "\",\"items\":[" + items + "]}}");
    }

    @Test
    public void videoPlaysOnSecondDisplay() {
        Terminal.build(Set.of());
        MainActivity activity = Terminal.start(null);
        assertEquals("success: null", Dart.call(activity, "d2SecondScreenVideo", null).toString());
        SecondDisplay display = Terminal.get("display");
        assertEquals(List.of("video: /sdcard/Movies/video_02.mp4"), display.newlyShown());
        VideoView view = ShadowDialog.getLatestDialog().findViewById(R.id.mPlayerView);
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
    }

    @Test
    public void orderShownAndReplaced() throws Exception {
        Terminal.build(Set.of());
        MainActivity activity = Terminal.start(null);
        SecondDisplay display = Terminal.get("display");
        assertEquals("success: null", Dart.call(activity, "d2SecondScreenConsumidos", order("12", "4",
                "{\"nome\":\"Cerveja\",\"qtd\":2,\"valor\":\"15,90\"},{\"nome\":\"Porcao\",\"qtd\":1,\"valor\":\"10,00\"}",
                "25,90")).toString());
        // Each item renders as name, quantity and value separated by two spaces, and the parts are
        // joined with " | ".
        assertEquals(List.of("consumidos: Comanda: 12 | Mesa: 4 | Cerveja  2  15,90 | Porcao  1  10,00 | Total: 25,90"),
                display.newlyShown());
        Dart.call(activity, "d2SecondScreenConsumidos", order("7", "1", "{\"nome\":\"Agua\",\"qtd\":1,\"valor\":\"3,00\"}", "3,00"));
        // The second call yields only the new summary.
        assertEquals(List.of("consumidos: Comanda: 7 | Mesa: 1 | Agua  1  3,00 | Total: 3,00"), display.newlyShown());
    }

    @Test
    public void withoutSecondDisplayNothingIsShown() throws Exception {
        Terminal.build(Set.of("display"));
        MainActivity activity = Terminal.start(null);
        assertEquals("success: null", Dart.call(activity, "d2SecondScreenVideo", null).toString());
        assertEquals("success: null", Dart.call(activity, "d2SecondScreenConsumidos", order("1", "2", "", "0,00")).toString());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }
}
