/*
 * Decompresses a gzip byte array into UTF-8 text, giving an empty string for null, empty or
 * corrupt input.
 */
package com.selvolio.chainup.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GZIPUtils {

    /** Gunzips UTF-8 text; null or unreadable input gives "". */
    public static String uncompressToString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return "";
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Copies 1 KB at a time until read returns -1. Decoding happens only once all bytes
            // are gathered, so a character split across two chunks still decodes.
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
