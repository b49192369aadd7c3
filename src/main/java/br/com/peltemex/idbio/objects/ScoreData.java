/*
 * Parses a reply with one score: "0|42" gives SUCCESS and score 42. Any other field count leaves
 * score at 0.
 */
package br.com.peltemex.idbio.objects;

import br.com.peltemex.idbio.Utils;

/**
 * Reply layout: code, score.
 */
public class ScoreData extends BaseReturn {
    private int score = 0;

    public int getScore() {
        return score;
    }

    @Override
    public void setMensagemCompletaParaAC(String mensagemCompletaParaAC) {
        String[] separados = Utils.stringArray(mensagemCompletaParaAC);
        super.setMensagemCompletaParaAC(mensagemCompletaParaAC);
        if (separados.length == 2) {
            score = Integer.parseInt(separados[1]);
        }
    }
}
