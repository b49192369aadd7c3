/*
 * Reads a reply made of a code, an id count, and that many ids into a long array.
 */
package br.com.peltemex.idbio.objects;

import br.com.peltemex.idbio.Utils;

public class TemplateIDsData extends BaseReturn {
    /**
     * Stays null unless the count matches the number of ids that follow.
     */
    private long[] templateIDs = null;

    public TemplateIDsData() {

    }

    public long[] getTemplateIDs() {
        return templateIDs;
    }

    @Override
    public void setMensagemCompletaParaAC(String mensagemCompletaParaAC) {
        String[] separados = Utils.stringArray(mensagemCompletaParaAC);
        if (separados.length != 0) {
            super.setMensagemCompletaParaAC(mensagemCompletaParaAC);
            long quantity;
            // For fields [code, "2", "7", "9"], the count is 2 and 4 − 2 = 2, so the array becomes
            // {7, 9}. A count of 3 with the same fields leaves it null. A single field sets only
            // the code.
            if (separados.length > 1) {
                quantity = Integer.parseInt(separados[1]);
                if (separados.length - 2 == quantity) {
                    templateIDs = new long[(int) quantity];
                    for (int i = 0; i < quantity; i++) {
                        templateIDs[i] = Long.parseLong(separados[i + 2]);
                    }
                }
            }

        }
    }
}
