/*
 * IDBio.setConnected counts only CONNECTED as connected.
 */
package br.com.peltemex.idbio.enums;

public enum EnumStatus {
    CONNECTED,
    DISCONNECTED
}
