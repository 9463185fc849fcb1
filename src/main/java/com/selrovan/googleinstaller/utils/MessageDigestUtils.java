/*
 * Computes a file's MD5 by streaming it through MessageDigest in 8 KiB chunks, so the file never
 * sits whole in memory. The 16-byte digest becomes 32 lower-case hex characters.
 */
package com.selrovan.googleinstaller.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MessageDigestUtils {

    /**
     * Lower-case hex MD5 of the file, or null where it can't be read.
     */
    public static String getFileMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 only at end of file, and only the first len bytes of the buffer are
            // new on each pass.
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps leading zeros and treats a negative byte as unsigned, so byte -1
                // gives "ff" and byte 5 gives "05".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
