/*
 * Parses the reader's identification reply into version, serial number and model, after the base
 * class has set the return code from the first field.
 */
package br.com.peltemex.idbio.objects;

import br.com.peltemex.idbio.Utils;

/**
 * Reply layout: code, firmware version, serial number, model.
 */
public class DeviceIdentificationData extends BaseReturn {
    private String version = "";
    private String serialNumber = "";
    private String model = "";

    public String getVersion() {
        return version;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getModel() {
        return model;
    }

    @Override
    public void setMensagemCompletaParaAC(String mensagemCompletaParaAC) {
        String[] separados = Utils.stringArray(mensagemCompletaParaAC);
        super.setMensagemCompletaParaAC(mensagemCompletaParaAC);
        // With any other field count, such as a bare "-3", the three fields stay "". The return
        // code is still set.
        if (separados.length == 4) {
            version = separados[1];
            serialNumber = separados[2];
            model = separados[3];
        }
    }
}
