/*
 * Extends the image reply with a quality value and a template string, in an eight-field message.
 * The image fields are parsed by ImageData's two-argument method, and the template gets its own
 * checksum check.
 */
package br.com.peltemex.idbio.objects;

import br.com.peltemex.idbio.Utils;
import br.com.peltemex.idbio.enums.EnumRetCodes;

public class ImageTemplateData extends ImageData {
    private int quality = 0;
    private String template = "";

    public ImageTemplateData() {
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
        // The count is checked here as well, so a reply with the wrong number of fields leaves
        // every field, the inherited ones included, at its default.
        if (separados.length == 8) {
            super.setMensagemCompletaParaAC(mensagemCompletaParaAC, 8); // image fields, then quality, checksum, template
            quality = Integer.parseInt(separados[5]);
            template = separados[7];

            // This second check can override an image checksum result, using the same rule that
            // keeps codes below SUCCESS.
            if (!Utils.validateChecksum(template, Long.parseLong(separados[6])))
                setCodRet(getCodRet().getCod() < EnumRetCodes.SUCCESS.getCod() ? getCodRet() : EnumRetCodes.ERROR_COMM_USB);

        }
    }
}
