package br.com.peltemex.idbio.enums;

/**
 * Device parameters; ConfigUtil maps each to its (module, attribute) pair and allowed values.
 */
public enum EnumParam {
    MIN_VAR,
    SIMILARITY_THRESHOLD,
    TEMPLATE_FORMAT,
    BUZZER_ON,
    ROTATION,
    DETECT_TIMEOUT,
    MIFARE_BYTE_ORDER,
    RFID_BYTE_ORDER,
    SEND_ENTER_HID,
    OUTPUT_FORMAT_HID,
    ASK_SHIFT_AREA
}
