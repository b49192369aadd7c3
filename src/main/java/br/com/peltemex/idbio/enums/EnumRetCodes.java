package br.com.peltemex.idbio.enums;

/**
 * Return codes as the reader sends them in the first field of a reply: SUCCESS is 0, warnings
 * are above it and errors below it.
 */
public enum EnumRetCodes {
    WARNING_NO_IDS_ON_DEVICE(1),
    SUCCESS(0),
    ERROR_UNKNOWN(-1),
    ERROR_INVALID_ARGUMENT(-2),
    ERROR_COMM_USB(-3),
    ERROR_NO_FINGER(-4),
    ERROR_NOT_FOUND(-5),
    ERROR_MATCHING(-6),
    ERROR_MERGING(-7),
    ERROR_NOT_SUPPORTED(-8);

    private final int cod;

    EnumRetCodes(int cod) {
        this.cod = cod;
    }

    public int getCod() {
        return cod;
    }
}
