package br.com.peltemex.idbio.objects;

import br.com.peltemex.idbio.Utils;
import br.com.peltemex.idbio.enums.EnumRetCodes;

/**
 * Result of a command. The reply's first field is the return code; a code the SDK does not know
 * becomes ERROR_UNKNOWN.
 */
public class BaseReturn {
    private EnumRetCodes codRet = EnumRetCodes.ERROR_UNKNOWN;

    public EnumRetCodes getCodRet() {
        return codRet;
    }

    public void setCodRet(EnumRetCodes codRet) {
        this.codRet = codRet;
    }

    public void setMensagemCompletaParaAC(String mensagemCompletaParaAC) {
        String cod = Utils.stringArray(mensagemCompletaParaAC)[0];
        codRet = EnumRetCodes.ERROR_UNKNOWN;
        for (EnumRetCodes code : EnumRetCodes.values()) {
            if (String.valueOf(code.getCod()).equals(cod)) {
                codRet = code;
            }
        }
    }
}
