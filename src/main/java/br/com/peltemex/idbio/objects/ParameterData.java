/*
 * Holds, as text, the value the reader returns for the one EnumParam fixed at construction.
 */
package br.com.peltemex.idbio.objects;

import br.com.peltemex.idbio.Utils;
import br.com.peltemex.idbio.enums.EnumParam;

/**
 * Reply layout: code, value of param.
 */
public class ParameterData extends BaseReturn {
    private final EnumParam param;
    private String value = "";

    public ParameterData(EnumParam param) {
        this.param = param;
    }

    public EnumParam getParam() {
        return param;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void setMensagemCompletaParaAC(String mensagemCompletaParaAC) {
        String[] separados = Utils.stringArray(mensagemCompletaParaAC);
        super.setMensagemCompletaParaAC(mensagemCompletaParaAC);
        // With exactly two fields, such as "0|75", value becomes "75". A reply that is only an
        // error code leaves it "".
        if (separados.length == 2) {
            value = separados[1];
        }
    }
}
