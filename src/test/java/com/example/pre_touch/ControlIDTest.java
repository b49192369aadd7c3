/*
 * Checks the fingerprint reader through the app's Flutter method channel: capture returns a Base64
 * ISO template, which is then stored, deleted and deleted again. A second test starts with the
 * reader unplugged and checks that every call fails without traffic, then plugs it in with
 * permission refused and then granted.
 */
package com.example.pre_touch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.peltemex.idbio.IDBio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;
import java.util.Set;

import terminal.Dart;
import terminal.Fingers;
import terminal.PermissionDialog;
import terminal.Terminal;

@RunWith(RobolectricTestRunner.class)
public class ControlIDTest {
    @Test
    public void captureSaveAndDelete() throws Exception {
        Terminal.build(Set.of());
        MainActivity app = Terminal.start(null);
        // replied only shows that an answer came back to the channel call.
        assertTrue(Dart.call(app, "idbioInit", null).replied);
        assertEquals(true, Dart.call(app, "idbioIsConnected", null).value);
        Terminal.finger = "ana";
        String template = (String) Dart.call(app, "idbioCapture", null).value;
        // The captured template is the Base64 form of the terminal's ISO template for that finger.
        assertEquals(Base64.getEncoder().encodeToString(Fingers.isoTemplate("ana")), template);
        // Clears earlier traffic so the next check sees only what the insert sends.
        Terminal.drain();
        assertEquals(true, Dart.call(app, "idbioInsertBio", Dart.arguments("{\"args\":{\"id\":7,\"digital\":\"" + template + "\"}}")).value);
        // Inserting sends exactly one SaveTemplate command with the given ID.
        assertEquals("[idbio: SaveTemplate 7]", Terminal.drain().toString());
        assertArrayEquals(new long[]{7}, IDBio.getInstance().CIDBIO_GetTemplateIDs().getTemplateIDs());
        assertEquals(true, Dart.call(app, "idbioDeleteBio", Dart.arguments("{\"id\":7}")).value);
        // Deleting an ID that is already gone answers false.
        assertEquals(false, Dart.call(app, "idbioDeleteBio", Dart.arguments("{\"id\":7}")).value);
    }

    @Test
    public void readerAbsentThenAttached() throws Exception {
        // The reader starts unplugged.
        Terminal.build(Set.of("idbio"));
        MainActivity app = Terminal.start(null);
        Terminal.finger = "ana";
        assertEquals(false, Dart.call(app, "idbioIsConnected", null).value);
        // Without a reader, capture answers an empty string and insert answers false.
        assertEquals("", Dart.call(app, "idbioCapture", null, 1000).value);
        assertEquals(false, Dart.call(app, "idbioInsertBio", Dart.arguments("{\"args\":{\"id\":1,\"digital\":\"AAAA\"}}"), 1000).value);
        // None of these calls reached the reader.
        assertFalse(Terminal.drain().toString().contains("idbio:"));

        PermissionDialog.grant = false;
        // Plugging in with permission refused leaves the reader disconnected, so it is unplugged
        // and plugged again with permission granted.
        Terminal.plug("idbio");
        assertEquals(false, Dart.call(app, "idbioIsConnected", null).value);
        Terminal.unplug("idbio");
        PermissionDialog.grant = true;
        Terminal.plug("idbio");
        assertEquals(true, Dart.call(app, "idbioIsConnected", null).value);
        assertFalse(((String) Dart.call(app, "idbioCapture", null).value).isEmpty());

        Terminal.unplug("idbio");
        // Unplugging is seen right away by the next connection check.
        assertEquals(false, Dart.call(app, "idbioIsConnected", null).value);
    }
}
