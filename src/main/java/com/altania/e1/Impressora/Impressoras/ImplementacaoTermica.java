package com.altania.e1.Impressora.Impressoras;

import com.altania.e1.Comunicacao.Conexao;

public class ImplementacaoTermica {
    /** true enquanto a Termica não tem conexão aberta. */
    public static boolean isUnlocked() {
        return Conexao.getTipo() == 0;
    }
}
