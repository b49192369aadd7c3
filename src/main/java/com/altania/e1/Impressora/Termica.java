package com.altania.e1.Impressora;

import android.app.Activity;

import com.altania.e1.Comunicacao.Conexao;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Fachada da impressora térmica: cada chamada vira comandos ESC/POS enviados pela conexão aberta.
 * Devolve 0 em sucesso ou um código negativo (ver Conexao).
 */
public class Termica {
    private static final int ESC = 0x1B, GS = 0x1D;
    private static Activity activity;

    public static void setActivity(Activity activity) {
        Termica.activity = activity;
    }

    /** tipo: 1 USB (modelo), 5 interna SmartPOS, 6 interna MiniPDV. */
    public static int AbreConexaoImpressora(int tipo, String modelo, String conexao, int parametro) {
        return Conexao.abrir(activity, tipo, modelo, parametro);
    }

    public static int FechaConexaoImpressora() {
        return Conexao.fechar();
    }

    public static int InicializaImpressora() {
        return enviar(bytes(ESC, '@'));
    }

    /**
     * posicao: 0 esquerda, 1 centro, 2 direita. estilo (bits): 1 fonte B, 2 sublinhado, 8 negrito.
     * tamanho: byte do GS ! (bits 4-7 largura-1, bits 0-3 altura-1), 0 normal.
     */
    public static int ImpressaoTexto(String texto, int posicao, int estilo, int tamanho) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(bytes(ESC, 'a', posicao, ESC, '!', 0));
        if ((estilo & 1) != 0) out.writeBytes(bytes(ESC, 'M', 1));
        if ((estilo & 2) != 0) out.writeBytes(bytes(ESC, '-', 1));
        if ((estilo & 8) != 0) out.writeBytes(bytes(ESC, 'E', 1));
        if (tamanho != 0) out.writeBytes(bytes(GS, '!', tamanho));
        out.writeBytes(texto.getBytes(StandardCharsets.ISO_8859_1));
        return enviar(out.toByteArray());
    }

    public static int AvancaPapel(int linhas) {
        return enviar(bytes(ESC, 'd', linhas));
    }

    /** Avança avanco linhas e corta o papel. */
    public static int Corte(int avanco) {
        return enviar(bytes(GS, 'V', 65, avanco));
    }

    /** tamanho: módulo de 1 a 16 pontos; nivelCorrecao: 1 L, 2 M, 3 Q, 4 H. */
    public static int ImpressaoQRCode(String dados, int tamanho, int nivelCorrecao) {
        byte[] conteudo = dados.getBytes(StandardCharsets.ISO_8859_1);
        int n = conteudo.length + 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(bytes(GS, '(', 'k', 3, 0, 49, 67, tamanho));
        out.writeBytes(bytes(GS, '(', 'k', 3, 0, 49, 69, 47 + nivelCorrecao));
        out.writeBytes(bytes(GS, '(', 'k', n & 0xFF, n >> 8, 49, 80, 48));
        out.writeBytes(conteudo);
        out.writeBytes(bytes(GS, '(', 'k', 3, 0, 49, 81, 48));
        return enviar(out.toByteArray());
    }

    private static byte[] bytes(int... valores) {
        byte[] b = new byte[valores.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) valores[i];
        return b;
    }

    private static int enviar(byte[] dados) {
        int resultado = Conexao.escrever(dados);
        return resultado < 0 ? resultado : 0;
    }
}
