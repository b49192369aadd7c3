/*
 * Parses an identify reply into the matched id, score and quality, on top of the return code.
 */
package br.com.peltemex.idbio.objects;

import br.com.peltemex.idbio.Utils;

/**
 * Reply layout: code, id, score, quality.
 */
public class IdentifyBioData extends BaseReturn {
    private long id = 0;
    private int score = 0;
    private int quality = 0;

    public long getId() {
        return id;
    }

    public int getScore() {
        return score;
    }

    public int getQuality() {
        return quality;
    }

    @Override
    public void setMensagemCompletaParaAC(String mensagemCompletaParaAC) {
        String[] separados = Utils.stringArray(mensagemCompletaParaAC);
        super.setMensagemCompletaParaAC(mensagemCompletaParaAC);
        // Only a four-field reply is read, so a lone "-5" keeps all three at 0. A non-numeric
        // field throws NumberFormatException.
        if (separados.length == 4) {
            id = Long.parseLong(separados[1]);
            score = Integer.parseInt(separados[2]);
            quality = Integer.parseInt(separados[3]);
        }
    }
}
