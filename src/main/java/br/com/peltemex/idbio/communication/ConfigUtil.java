/*
 * Keeps two tables keyed by EnumParam, one holding a value validator for each setting and one
 * holding the (module, attribute) name pair it maps to. Both tables cover the same eleven
 * parameters. validateValue and getModuleAttributes just look a parameter up in these maps. Values
 * are checked as raw strings before use, and every check here is case-sensitive.
 */
package br.com.peltemex.idbio.communication;

import android.util.Pair;

import br.com.peltemex.idbio.enums.EnumParam;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;

class ConfigUtil {

    /**
     * Accepts anything Integer.parseInt accepts, including "-5" and "+5". Null, an empty string,
     * decimals and out-of-range values such as "3000000000" all give false.
     */
    private static boolean isInt(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Both bounds are inclusive, e.g. with 0..20000, "20000" passes and "20001" fails. Non-numeric
     * text fails too.
     */
    private static boolean checkBoundaries(String value, int min, int max) {
        try {
            int valueInt = Integer.parseInt(value);
            if(valueInt < min ||  valueInt > max){
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    private interface ValidateFunction {
        boolean validate(String value);
    }

    /**
     * Built once when the class loads, with an anonymous EnumMap subclass filled in its
     * initializer.
     */
    private static final Map<EnumParam, ValidateFunction> validationFunctions = new EnumMap<EnumParam, ValidateFunction>(EnumParam.class) {{
        put(EnumParam.MIN_VAR, new ValidateFunction() {
            @Override
            public boolean validate(String value) {
                // Any int passes; no range is enforced.
                return isInt(value);
            }
        });
        put(EnumParam.SIMILARITY_THRESHOLD, new ValidateFunction() {
            @Override
            public boolean validate(String value) {
                // Threshold limited to 0..20000 inclusive.
                return checkBoundaries(value, 0, 20000);
            }
        });
        put(EnumParam.TEMPLATE_FORMAT, new ValidateFunction() {
            @Override
            public boolean validate(String value) {
                // A new set is built on every call, and matching is exact, so "iso" is rejected.
                return new HashSet<String>(){{
                    add("ICS");
                    add("ANSI");
                    add("ISO");
                    add("ANSI_PLUS");
                    add("ISO_PLUS");
                }}
                .contains(value);
            }
        });
        put(EnumParam.BUZZER_ON, new ValidateFunction() {
            @Override
            public boolean validate(String value) {
                // Booleans are accepted as text or as 0/1, and "TRUE" is rejected.
                return new HashSet<String>(){{
                    add("true");
                    add("false");
                    add("0");
                    add("1");
                }}
                .contains(value);
            }
        });
        put(EnumParam.ROTATION, new ValidateFunction() {
            @Override
            public boolean validate(String value) {
                // Range starts at 1, so "0" is rejected.
                return checkBoundaries(value, 1, 180);
            }
        });
        put(EnumParam.DETECT_TIMEOUT, new ValidateFunction() {
            @Override
            public boolean validate(String value) {
                // Any int passes, including negative values.
                return isInt(value);
            }
        });
        put(EnumParam.MIFARE_BYTE_ORDER, new ValidateFunction() {
            @Override
            public boolean validate(String value) {
                return new HashSet<String>(){{
                    add("none");
                    add("LSB");
                    add("LSB64");
                    add("W26");
                    add("LSB64W26");
                }}
                .contains(value);
            }
        });
        put(EnumParam.RFID_BYTE_ORDER, new ValidateFunction() {
            @Override
            public boolean validate(String value) {
                return new HashSet<String>(){{
                    // Only the two byte orders are accepted, in upper case.
                    add("MSB");
                    add("LSB");
                }}
                .contains(value);
            }
        });
        put(EnumParam.SEND_ENTER_HID, new ValidateFunction() {
            @Override
            public boolean validate(String value) {
                return new HashSet<String>(){{
                    add("true");
                    add("false");
                    add("0");
                    add("1");
                }}
                .contains(value);
            }
        });
        put(EnumParam.OUTPUT_FORMAT_HID, new ValidateFunction() {
            @Override
            public boolean validate(String value) {
                return new HashSet<String>(){{
                    // Only these three spellings are accepted, including the literal "fac+id".
                    add("hex");
                    add("dec");
                    add("fac+id");
                }}
                .contains(value);
            }
        });
        put(EnumParam.ASK_SHIFT_AREA, new ValidateFunction() {
            @Override
            public boolean validate(String value) {
                return new HashSet<String>(){{
                    add("true");
                    add("false");
                    add("0");
                    add("1");
                }}
                .contains(value);
            }
        });
    }};

    /**
     * first is the module name and second the attribute name. Both strings are used exactly as
     * written here.
     */
    private static final Map<EnumParam, Pair<String, String>> configAttributes = new EnumMap<EnumParam, Pair<String, String>>(EnumParam.class) {{
        put(EnumParam.MIN_VAR, new Pair<String, String>("bio_module", "min_var"));
        put(EnumParam.SIMILARITY_THRESHOLD, new Pair<String, String>("bio_id", "similiarity_threshold_1ton"));
        put(EnumParam.TEMPLATE_FORMAT, new Pair<String, String>("bio_id", "template_format"));

        put(EnumParam.BUZZER_ON, new Pair<String, String>("buzzer", "on"));

        put(EnumParam.ROTATION, new Pair<String, String>("bio_id", "max_rotation_1ton"));
        put(EnumParam.DETECT_TIMEOUT, new Pair<String, String>("bio_module", "finger_detect_timeout"));

        put(EnumParam.MIFARE_BYTE_ORDER, new Pair<String, String>("mifare", "byte_order"));
        put(EnumParam.RFID_BYTE_ORDER, new Pair<String, String>("rfid", "byte_order"));
        put(EnumParam.SEND_ENTER_HID, new Pair<String, String>("usb_gadget", "enter_hid"));
        put(EnumParam.OUTPUT_FORMAT_HID, new Pair<String, String>("usb_gadget", "output_format"));
        put(EnumParam.ASK_SHIFT_AREA, new Pair<String, String>("rfid", "ask_area_code_shift"));
    }};

    /**
     * Returns null for a parameter that is not in configAttributes.
     */
    static Pair<String,String> getModuleAttributes(EnumParam e){
        return configAttributes.get(e);
    }

    static boolean validateValue(EnumParam e, String value){
        // A parameter with no entry in validationFunctions makes get return null, and the call
        // then throws NullPointerException.
        return validationFunctions.get(e).validate(value);
    }
}
