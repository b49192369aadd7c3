/*
 * Parses a four-field reply of code, quality, checksum and template from image extraction. It
 * checks the template against its checksum the same way TemplateData does.
 */
package br.com.peltemex.idbio.objects;

import br.com.peltemex.idbio.Utils;
import br.com.peltemex.idbio.enums.EnumRetCodes;

public class TemplateQualityData extends BaseReturn {
    private int quality = 0;
    private String template = "";

    public TemplateQualityData() {

    }

    public int getQuality() {
        return quality;
    }

    public String getTemplate() {
        return template;
    }

    @Override
    public void setMensagemCompletaParaAC(String mensagemCompletaParaAC) {
        String[] separados = Utils.stringArray(mensagemCompletaParaAC);
        // With any other field count, quality stays 0, the template stays empty, and the code is
        // not set.
        if (separados.length == 4) {
            super.setMensagemCompletaParaAC(mensagemCompletaParaAC);
            quality = Integer.parseInt(separados[1]);
            template = separados[3];

            if (!Utils.validateChecksum(template, Long.parseLong(separados[2])))
                setCodRet(getCodRet().getCod() < EnumRetCodes.SUCCESS.getCod() ? getCodRet() : EnumRetCodes.ERROR_COMM_USB);
        }
    }
}
