/*
 * Parses a three-field reply of code, checksum and template, and keeps the template text. If the
 * checksum does not match, the result becomes ERROR_COMM_USB unless the code is already below
 * SUCCESS.
 */
package br.com.peltemex.idbio.objects;

import br.com.peltemex.idbio.Utils;
import br.com.peltemex.idbio.enums.EnumRetCodes;

public class TemplateData extends BaseReturn {
    private String template = "";

    public TemplateData() {

    }

    public String getTemplate() {
        return template;
    }

    @Override
    public void setMensagemCompletaParaAC(String mensagemCompletaParaAC) {
        String[] separados = Utils.stringArray(mensagemCompletaParaAC);
        // Any other field count leaves the template empty and the result code untouched.
        if (separados.length == 3) {
            super.setMensagemCompletaParaAC(mensagemCompletaParaAC);
            template = separados[2];

            if (!Utils.validateChecksum(template, Long.parseLong(separados[1])))
                setCodRet(getCodRet().getCod() < EnumRetCodes.SUCCESS.getCod() ? getCodRet() : EnumRetCodes.ERROR_COMM_USB);
        }
    }
}
