package br.com.peltemex.idbio;

import java.nio.charset.StandardCharsets;

/**
 * Fields of a command or reply are joined by '|'; a checksum is the sum of the text's bytes.
 */
public class Utils {

    public static String pipeJoin(String[] fields) {
        return String.join("|", fields);
    }

    /**
     * Empty fields are kept, so "0||" gives three fields.
     */
    public static String[] stringArray(String message) {
        return message.split("\\|", -1);
    }

    public static long calculateChecksum(String text) {
        long sum = 0;
        for (byte b : text.getBytes(StandardCharsets.ISO_8859_1)) {
            sum += b & 0xFF;
        }
        return sum;
    }

    public static boolean validateChecksum(String text, long checksum) {
        return calculateChecksum(text) == checksum;
    }
}
