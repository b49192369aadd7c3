/*
 * Table of USB printer models, each identified by vendor and product id. Utilidades looks entries
 * up by the modelo string.
 */
package com.altania.e1.Impressora.Config;

/** Modelos de impressora USB suportados: os pares VID/PID que o app aceita. */
public class dsImpressora {
    public static class infoHW {
        public final String modelo;
        public final int VID;
        public final int PID;
        public final int id;

        infoHW(String modelo, int VID, int PID, int id) {
            this.modelo = modelo;
            this.VID = VID;
            this.PID = PID;
            this.id = id;
        }
    }

    /**
     * Lookups scan this array from the start and stop at the first match.
     */
    public static final infoHW[] MODELOS_USB = {
            new infoHW("0483:7540", 0x0483, 0x7540, 1),
            new infoHW("0471:0055", 0x0471, 0x0055, 2),
            new infoHW("Massung Printer", 0x0519, 0x2013, 3)
    };
}
