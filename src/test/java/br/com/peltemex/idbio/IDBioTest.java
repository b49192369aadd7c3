/*
 * Drives the fingerprint reader's API against the simulated terminal: capture and template calls,
 * templates stored on the device, parameters and device info, two threads calling at once, and
 * connection events plus reply parsing. Each test first builds a fresh terminal through reader(),
 * then chooses the finger on the sensor by setting Terminal.finger before each capture.
 */
package br.com.peltemex.idbio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.peltemex.idbio.enums.EnumParam;
import br.com.peltemex.idbio.enums.EnumStatus;
import br.com.peltemex.idbio.objects.ImageData;
import br.com.peltemex.idbio.objects.ParameterData;
import br.com.peltemex.idbio.objects.TemplateData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import terminal.Fingers;
import terminal.Terminal;

import static br.com.peltemex.idbio.enums.EnumRetCodes.*;

@RunWith(RobolectricTestRunner.class)
public class IDBioTest {
    private static IDBio reader() {
        // An empty set unplugs nothing, so the reader is attached.
        Terminal.build(Set.of());
        IDBio.getInstance().init(RuntimeEnvironment.getApplication());
        // Runs the pending work so init finishes before the first call.
        Terminal.idle();
        return IDBio.getInstance();
    }

    @Test
    public void captureCalls() {
        IDBio id = reader();
        // No finger has been placed yet, so capture fails with ERROR_NO_FINGER.
        assertEquals(ERROR_NO_FINGER, id.CIDBIO_CaptureImageAndTemplate().getCodRet());
        Terminal.finger = "ana";
        ImageData image = id.CIDBIO_CaptureImage();
        assertEquals(SUCCESS, image.getCodRet());
        assertEquals(Fingers.HEIGHT, image.getHeight());
        // The captured image must be the terminal's stored image of that finger, byte for byte.
        assertArrayEquals(Fingers.image("ana"), image.getImg());
        assertEquals(SUCCESS, id.CIDBIO_CheckFingerprint().getCodRet());
        String ana = id.CIDBIO_CaptureImageAndTemplate().getTemplate();
        // A template extracted from the captured image must match and merge with one captured
        // directly from the same finger, while a different finger must fail both.
        String extracted = id.CIDBIO_ExtractTemplateFromImage(Fingers.WIDTH, Fingers.HEIGHT, image.getImg()).getTemplate();
        assertEquals(SUCCESS, id.CIDBIO_MatchTemplates(ana, extracted).getCodRet());
        assertEquals(SUCCESS, id.CIDBIO_MergeTemplates(ana, extracted, ana).getCodRet());
        Terminal.finger = "bob";
        String bob = id.CIDBIO_CaptureImageAndTemplate().getTemplate();
        assertEquals(ERROR_MATCHING, id.CIDBIO_MatchTemplates(ana, bob).getCodRet());
        assertEquals(ERROR_MERGING, id.CIDBIO_MergeTemplates(ana, bob, ana).getCodRet());
    }

    @Test
    public void storedTemplates() {
        IDBio id = reader();
        // A device with nothing enrolled answers with a warning code instead of an empty list.
        assertEquals(WARNING_NO_IDS_ON_DEVICE, id.CIDBIO_GetTemplateIDs().getCodRet());
        Terminal.finger = "bob";
        String bob = id.CIDBIO_CaptureImageAndTemplate().getTemplate();
        Terminal.finger = "ana";
        // Enrolls the finger now on the sensor under ID 3, after the other finger's template was
        // captured to be saved under ID 5.
        assertEquals(SUCCESS, id.CIDBIO_CaptureAndEnroll(3).getCodRet());
        assertEquals(SUCCESS, id.CIDBIO_SaveTemplate(5, bob).getCodRet());
        // Both IDs are listed, 3 before 5.
        assertArrayEquals(new long[]{3, 5}, id.CIDBIO_GetTemplateIDs().getTemplateIDs());
        assertEquals(bob, id.CIDBIO_GetTemplate(5).getTemplate());
        // The finger on the sensor is identified as the one enrolled under 3.
        assertEquals(3, id.CIDBIO_CaptureAndIdentify().getId());
        assertEquals(SUCCESS, id.CIDBIO_CaptureAndMatch(40).getCodRet());
        assertEquals(ERROR_MATCHING, id.CIDBIO_MatchTemplateByID(3, bob).getCodRet());
        assertEquals(SUCCESS, id.CIDBIO_DeleteTemplate(3).getCodRet());
        // Once 3 is deleted, the finger on the sensor matches no stored template, and reading ID 3
        // gives ERROR_NOT_FOUND.
        assertEquals(ERROR_MATCHING, id.CIDBIO_CaptureAndIdentify().getCodRet());
        assertEquals(ERROR_NOT_FOUND, id.CIDBIO_GetTemplate(3).getCodRet());
        assertEquals(SUCCESS, id.CIDBIO_DeleteAllTemplates().getCodRet());
        assertEquals(0, id.CIDBIO_GetTemplateIDs().getTemplateIDs().length);
    }

    @Test
    public void settingsAndDevice() {
        IDBio id = reader();
        // Empties the traffic log so the next check sees only what the invalid calls send.
        Terminal.drain();
        assertEquals(ERROR_INVALID_ARGUMENT, id.CIDBIO_SetParameter(EnumParam.ROTATION, "181").getCodRet());
        assertEquals(ERROR_INVALID_ARGUMENT, id.CIDBIO_SetParameter(null).getCodRet());
        // Both invalid calls are rejected without sending anything to the reader.
        assertEquals(List.of(), Terminal.drain());
        assertEquals(SUCCESS, id.CIDBIO_SetParameter(EnumParam.ROTATION, "90").getCodRet());
        // The one-argument form reads the parameter back, and it holds the value just set.
        assertEquals("90", ((ParameterData) id.CIDBIO_SetParameter(EnumParam.ROTATION)).getValue());
        assertEquals(SUCCESS, id.CIDBIO_UpdateFirmware("AAECAw==").getCodRet());
        assertEquals(SUCCESS, id.CIDBIO_CancelCapture().getCodRet());
        assertEquals("iDBio", id.CIDBIO_GetDeviceInfo().getModel());
    }

    @Test
    public void callsFromTwoThreadsEachGetTheirOwnReply() throws Exception {
        IDBio id = reader();
        Terminal.finger = "ana";
        Callable<Boolean> info = () -> {
            // Each of the two threads makes 20 calls and checks every answer, so a reply delivered
            // to the wrong caller shows up as a wrong model or return code.
            for (int i = 0; i < 20; i++) if (!"iDBio".equals(id.CIDBIO_GetDeviceInfo().getModel())) return false;
            return true;
        };
        Callable<Boolean> image = () -> {
            for (int i = 0; i < 20; i++) if (id.CIDBIO_CheckFingerprint().getCodRet() != SUCCESS) return false;
            return true;
        };
        // Daemon threads keep a hung call from stopping the test JVM from exiting.
        ExecutorService threads = Executors.newFixedThreadPool(2, task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        });
        // invokeAll cancels any task still running after 20 seconds, so a deadlock fails as a
        // cancelled future.
        for (Future<Boolean> calls : threads.invokeAll(List.of(info, image), 20, TimeUnit.SECONDS)) {
            assertTrue(!calls.isCancelled() && calls.get());
        }
    }

    @Test
    public void connectionListenerAndChecksum() {
        IDBio id = reader();
        List<EnumStatus> seen = new ArrayList<>();
        // Collects every connection status the reader reports while the device is unplugged,
        // plugged back and initialised again.
        id.setOnChangeConnection(seen::add);
        Terminal.unplug("idbio");
        Terminal.plug("idbio");
        id.init(RuntimeEnvironment.getApplication());
        Terminal.idle();
        // Detaches the listener before asserting, so later calls no longer add to the list.
        id.setOnChangeConnection(null);
        assertEquals(EnumStatus.DISCONNECTED, seen.get(0));
        assertEquals(EnumStatus.CONNECTED, seen.get(seen.size() - 1));

        TemplateData bad = new TemplateData();
        // Reply text is parsed by TemplateData itself: with leading field 0 this reply is reported
        // as ERROR_COMM_USB, and with leading field -5 as ERROR_NOT_FOUND.
        bad.setMensagemCompletaParaAC("0|1|QUJD");
        assertEquals(ERROR_COMM_USB, bad.getCodRet());
        bad.setMensagemCompletaParaAC("-5|1|QUJD");
        assertEquals(ERROR_NOT_FOUND, bad.getCodRet());
    }
}
