package br.com.peltemex.idbio.enums;

/**
 * Kind of the last command sent; USBHandler hands it back with the reply.
 */
public enum EnumMessages {
    MESSAGE_RECEIVE
}
