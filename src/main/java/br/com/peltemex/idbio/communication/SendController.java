/*
 * Each public call turns a keyword and its arguments into a text command with Utils.pipeJoin and
 * sends it with a trailing newline. It then hands the raw reply to the setMensagemCompletaParaAC
 * of the matching result type, which parses the fields. Sending goes through sendCommand, which
 * uses the processing flag on IDBio so that only one command is in flight; the reply comes back
 * through the wait listener registered on IDBio. usbManager is not assigned by the shown
 * constructor and must be set before any call, since every send and handler lookup goes through
 * it.
 */
package br.com.peltemex.idbio.communication;

import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import br.com.peltemex.idbio.IDBio;
import br.com.peltemex.idbio.Resposta;
import br.com.peltemex.idbio.USBManager;
import br.com.peltemex.idbio.Utils;
import br.com.peltemex.idbio.enums.EnumMessages;
import br.com.peltemex.idbio.enums.EnumParam;
import br.com.peltemex.idbio.enums.EnumRetCodes;
import br.com.peltemex.idbio.objects.BaseReturn;
import br.com.peltemex.idbio.objects.DeviceIdentificationData;
import br.com.peltemex.idbio.objects.IdentifyBioData;
import br.com.peltemex.idbio.objects.ImageData;
import br.com.peltemex.idbio.objects.ImageTemplateData;
import br.com.peltemex.idbio.objects.MatchData;
import br.com.peltemex.idbio.objects.ParameterData;
import br.com.peltemex.idbio.objects.ScoreData;
import br.com.peltemex.idbio.objects.TemplateData;
import br.com.peltemex.idbio.objects.TemplateIDsData;
import br.com.peltemex.idbio.objects.TemplateQualityData;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Sends text commands to the reader through usbManager and turns each reply into its result
 * object. Every call except CIDBIO_CancelCapture blocks in getResponse until the reply arrives,
 * and each wait gets the same shared lock. Calls from several threads take turns.
 */
public class SendController {

    /**
     * Used to write command bytes and to reach the handler that records the last message type; a
     * null value makes every command throw.
     */
    protected USBManager usbManager;
    /**
     * Passed to each Resposta so that every blocked wait uses this one lock.
     */
    private final Lock lock = new ReentrantLock();

    public SendController() {

    }
    /**
     * Blocks until the reader returns a capture; ImageData accepts the reply only if it has
     * exactly five fields.
     */
    public ImageData CIDBIO_CaptureImage() {
        String response = getResponse("GetDedo");
        ImageData image = new ImageData();
        image.setMensagemCompletaParaAC(response);
        return image;
    }

    /**
     * Parsed the same way as CIDBIO_CaptureImage, but it sends the GetDedoImmediate command
     * instead.
     */
    public ImageData CIDBIO_CheckFingerprint() {
        String response = getResponse("GetDedoImmediate");
        ImageData image = new ImageData();
        image.setMensagemCompletaParaAC(response);
        return image;
    }

    /**
     * The id goes out as decimal text in the second field, and only the result code is read back.
     */
    public BaseReturn CIDBIO_CaptureAndEnroll(long id) {
        String response = getResponse(Utils.pipeJoin(new String[]{"GetAdjustedImage", String.valueOf(id)}));
        BaseReturn enroll = new BaseReturn();
        enroll.setMensagemCompletaParaAC(response);
        return enroll;
    }

    public ImageTemplateData CIDBIO_CaptureImageAndTemplate() {
        String response = getResponse("GetFingerprint");
        ImageTemplateData imageTemplate = new ImageTemplateData();
        imageTemplate.setMensagemCompletaParaAC(response);
        return imageTemplate;
    }

    /**
     * minScore is sent as decimal text; MatchData parses the reply.
     */
    public MatchData CIDBIO_CaptureAndMatch(long minScore) {
        String response = getResponse(Utils.pipeJoin(new String[]{"MatchFingerprint", String.valueOf(minScore)}));
        MatchData matchData = new MatchData();
        matchData.setMensagemCompletaParaAC(response);
        return matchData;
    }

    public TemplateData CIDBIO_GetTemplate(long id) {
        String response = getResponse(Utils.pipeJoin(new String[]{"GetTemplate", String.valueOf(id)}));
        TemplateData templateData = new TemplateData();
        templateData.setMensagemCompletaParaAC(response);
        return templateData;
    }

    /**
     * The raw reply is logged before parsing, so template ids appear in the debug log.
     */
    public TemplateIDsData CIDBIO_GetTemplateIDs() {
        String response = getResponse("ReadBio");
        Log.d("TAG_RESPONSE", response);
        TemplateIDsData templateIDsData = new TemplateIDsData();
        templateIDsData.setMensagemCompletaParaAC(response);
        return templateIDsData;
    }

    public BaseReturn CIDBIO_DeleteTemplate(long id) {
        String response = getResponse(Utils.pipeJoin(new String[]{"DeleteBio", String.valueOf(id)}));
        BaseReturn delete = new BaseReturn();
        delete.setMensagemCompletaParaAC(response);
        return delete;
    }

    public BaseReturn CIDBIO_DeleteAllTemplates() {
        String response = getResponse("DeleteAll");
        BaseReturn deleteAll = new BaseReturn();
        deleteAll.setMensagemCompletaParaAC(response);
        return deleteAll;
    }

    public TemplateData CIDBIO_MergeTemplates(String template1, String template2, String template3) {
        String response = getResponse(Utils.pipeJoin(new String[]{"MergeTemplates", template1, template2, template3}));
        TemplateData templateData = new TemplateData();
        templateData.setMensagemCompletaParaAC(response);
        return templateData;
    }

    public ScoreData CIDBIO_MatchTemplates(String template1, String template2) {
        String response = getResponse(Utils.pipeJoin(new String[]{"MatchTemplates", template1, template2}));
        ScoreData scoreData = new ScoreData();
        scoreData.setMensagemCompletaParaAC(response);
        return scoreData;
    }

    public ScoreData CIDBIO_MatchTemplateByID(long id, String template) {
        String response = getResponse(Utils.pipeJoin(new String[]{"MatchTemplateByID", String.valueOf(id), template}));
        ScoreData scoreData = new ScoreData();
        scoreData.setMensagemCompletaParaAC(response);
        return scoreData;
    }

    public IdentifyBioData CIDBIO_CaptureAndIdentify() {
        String response = getResponse("IdentifyBio");
        IdentifyBioData identify = new IdentifyBioData();
        identify.setMensagemCompletaParaAC(response);
        return identify;
    }

    /**
     * NO_WRAP keeps line breaks out of the Base64 image, and the newline that dataWithParams
     * appends marks the end of the command. Width and height are sent as decimal text ahead of the
     * image.
     */
    public TemplateQualityData CIDBIO_ExtractTemplateFromImage(long width, long height, byte[] img) {
        String response = getResponse(Utils.pipeJoin(new String[]{"ExtractTemplate", String.valueOf(width), String.valueOf(height),
                Base64.encodeToString(img, Base64.NO_WRAP)}));
        TemplateQualityData templateData = new TemplateQualityData();
        templateData.setMensagemCompletaParaAC(response);
        return templateData;
    }
    /**
     * Sends GetConfig with the two attribute strings that ConfigUtil maps to param. The reply is
     * parsed into a ParameterData built for that same param.
     */
    public BaseReturn CIDBIO_SetParameter(EnumParam param) {
        Pair<String, String> keyPair = ConfigUtil.getModuleAttributes(param);
        ParameterData parameterData = new ParameterData(param);
        // As in the two-argument overload, a param without module attributes sends nothing.
        if (keyPair == null) {
            parameterData.setCodRet(EnumRetCodes.ERROR_INVALID_ARGUMENT);
            return parameterData;
        }
        String response = getResponse(Utils.pipeJoin(new String[]{"GetConfig", keyPair.first, keyPair.second}));
        parameterData.setMensagemCompletaParaAC(response);
        return parameterData;
    }

    /**
     * ConfigUtil checks the value before anything is sent. An unmapped param or a rejected value
     * returns ERROR_INVALID_ARGUMENT, and an exception from the lookup or the check returns
     * ERROR_UNKNOWN. In both cases the reader is not contacted.
     */
    public BaseReturn CIDBIO_SetParameter(EnumParam param, String value) {
        Pair<String, String> pair;
        try {
            pair = ConfigUtil.getModuleAttributes(param);
            if (pair == null || !ConfigUtil.validateValue(param, value)) {
                BaseReturn baseReturn = new BaseReturn();
                baseReturn.setCodRet(EnumRetCodes.ERROR_INVALID_ARGUMENT);
                return baseReturn;
            }
        } catch (Exception ex) {
            BaseReturn baseReturn = new BaseReturn();
            baseReturn.setCodRet(EnumRetCodes.ERROR_UNKNOWN);
            return baseReturn;
        }
        String response = getResponse(Utils.pipeJoin(new String[]{"SetConfig", pair.first, pair.second, value}));
        BaseReturn baseReturn = new BaseReturn();
        baseReturn.setMensagemCompletaParaAC(response);
        return baseReturn;
    }

    /**
     * The checksum from Utils.calculateChecksum is computed over the same Base64 text and appended
     * as the last field, in decimal.
     */
    public BaseReturn CIDBIO_UpdateFirmware(String base64) {
        String response = getResponse(Utils.pipeJoin(new String[]{"UpdateFirmware", base64, String.valueOf(Utils.calculateChecksum(base64))}));
        BaseReturn updateFirmware = new BaseReturn();
        updateFirmware.setMensagemCompletaParaAC(response);
        return updateFirmware;
    }

    /**
     * The id and the Base64 template go out as given; BaseReturn reads only the result code.
     */
    public BaseReturn CIDBIO_SaveTemplate(long id, String base64) {
        String response = getResponse(Utils.pipeJoin(new String[]{"SaveTemplate", String.valueOf(id), base64}));
        BaseReturn saveTemplate = new BaseReturn();
        saveTemplate.setMensagemCompletaParaAC(response);
        return saveTemplate;
    }

    public DeviceIdentificationData CIDBIO_GetDeviceInfo() {
        String response = getResponse("GetDeviceIdentification");
        DeviceIdentificationData deviceInfo = new DeviceIdentificationData();
        deviceInfo.setMensagemCompletaParaAC(response);
        return deviceInfo;
    }


    /**
     * Writes straight through usbManager without sendCommand or a listener, so it goes out even
     * while another call is blocked waiting. The returned code only tells whether the write threw.
     */
    public BaseReturn CIDBIO_CancelCapture() {
        EnumRetCodes codes = EnumRetCodes.SUCCESS;
        try {
            Log.d(IDBio.TAG, "SEND_COMMAND ::: CancelCapture");

            usbManager.sendData(dataWithParams("CancelCapture"));
            // Clearing the flag lets the next sendCommand go through. It runs only after sendData
            // returns, so if the write throws, the flag stays set.
            IDBio.getInstance().setProcessing(false);
        } catch (Exception e) {
            Log.d(IDBio.TAG, "SEND_COMMAND ::: CancelCapture FAILED");
            codes = EnumRetCodes.ERROR_UNKNOWN;
        }
        BaseReturn retorno = new BaseReturn();
        retorno.setCodRet(codes);
        return retorno;
    }


    /**
     * Sends one command and blocks until the registered listener hands back the raw reply text.
     * One caller at a time, so no call replaces the listener of a reply still pending. A command
     * that is not sent gets ERROR_COMM_USB at once.
     */
    private synchronized String getResponse(String command) {
        // Each call gets its own Resposta, which will receive this command's reply.
        final Resposta resposta = new Resposta(lock);
        // The listener is registered before the send so that a reply arriving right after the
        // write still finds it.
        IDBio.getInstance().setOnMessageWaitListener(new IDDeviceListeners.OnMessageWait() {
            @Override
            public void complete(String response) {
                // The listener removes itself before handing over the text, so a later message
                // does not reach a finished wait.
                IDBio.getInstance().setOnMessageWaitListener(null);
                resposta.responder(response);
            }
        });
        // When another reply is still pending, nothing is sent. The listener is removed and the
        // ERROR_COMM_USB code is returned as text in place of a reply, for the caller's result
        // type to parse.
        if (!this.sendCommand(EnumMessages.MESSAGE_RECEIVE, command)) {
            IDBio.getInstance().setOnMessageWaitListener(null);
            return String.valueOf(EnumRetCodes.ERROR_COMM_USB.getCod());
        }
        // Waits until complete delivers the reply; no timeout is applied here.
        return resposta.awaitRespondido();
    }

    /**
     * Send the command string unless a reply is still pending
     *
     * @param msgType EnumMessages
     * @param command String
     * @return whether it was sent
     */
    private boolean sendCommand(EnumMessages msgType, String command) {
        Log.d(IDBio.TAG, "SEND: " + msgType.toString());
        // The processing flag is the gate, and it stays set until something clears it.
        if (!IDBio.getInstance().isProcessing()) {
            // The message type is recorded before the write so the handler already knows it when
            // the reply arrives.
            this.usbManager.getHandler().setLastCommand(msgType);
            // Setting the flag before writing means a second sendCommand is refused while this one
            // is outstanding.
            IDBio.getInstance().setProcessing(true);
            Log.d(IDBio.TAG, "SEND_COMMAND ::: " + command);
            usbManager.sendData(dataWithParams(command));
            return true;
        } else {
            Log.d(IDBio.TAG, "Serial port waiting for reply");
            return false;
        }
    }

    /**
     * Append a new line for the message end
     *
     * @param command String
     * @return the command bytes
     */
    private byte[] dataWithParams(String command) {
        // The newline ends the message; getBytes uses the platform default charset.
        command = command.concat("\n");
        return command.getBytes();
    }


}
