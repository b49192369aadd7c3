package br.com.peltemex.idbio.objects;

import br.com.peltemex.idbio.Utils;

/**
 * Reply layout: code, score, quality. The code is SUCCESS when a stored template reached the
 * minimum score.
 */
public class MatchData extends BaseReturn {
    private int score = 0;
    private int quality = 0;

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
        if (separados.length == 3) {
            score = Integer.parseInt(separados[1]);
            quality = Integer.parseInt(separados[2]);
        }
    }
}
