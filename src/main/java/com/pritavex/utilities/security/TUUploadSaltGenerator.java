package com.pritavex.utilities.security;

import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

/**
* This class is responsible for generating a salt for server authentication of file data. When given
* a certain file, this class will read the data from the file to produce a pattern of CRC32 checksum
 * by reading the file 64KB at a time. In the case that there is an error when attempting to read or
 * compute the CRC, the method returns 0.
 * <p>
 * The salt produced is a hexadecimal representation of a SHA256 hash.
 */
public class TUUploadSaltGenerator {

    private static final String TAG = "TUUploadSaltGenerator";

    /**
     * Computes the CRC as a PATTERN of the given file to generate a salt for that file upload. In
     * this case, the pattern is based on buffer reads of 64KB from the file.
     *
     * @param file file to read and generate a CRC from.
     * @return a hexadecimal string representation of a CRC32 checksum.
     */
    private static String computeCRC32(final File file) {
        // "%08x" always gives eight hex digits, so this single "0" marks a missing file or read
        // failure, and the salt is then hashed from that "0".
        String crc32 = "0"; // default upload failed

        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                CRC32 crc32Generator = new CRC32();
                // The CRC over the whole file does not depend on the buffer size; 64 KB only sets
                // how many reads are made.
                byte[] buffer = new byte[65536];
                int bytes_read;

                while ((bytes_read = fileInputStream.read(buffer)) != -1) {
                    // Only the bytes actually read are used, so stale bytes left from a longer
                    // earlier read are not included.
                    crc32Generator.update(buffer, 0, bytes_read);
                }

                long crc = crc32Generator.getValue();
                // The second close below then has no effect, because closing a closed stream does
                // nothing.
                fileInputStream.close();
                // Always eight lowercase hex digits, zero-padded; for example 0x1A2B gives
                // "00001a2b".
                crc32 = String.format("%08x", crc);
            } catch (IOException e) {
                e.printStackTrace();
                crc32 = "0";
            }
            fileInputStream.close();
        } catch (FileNotFoundException e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low,
                    TAG,
                    "Error find file: " + file.getPath(),
                    e);
        } catch (IOException e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low,
                    TAG,
                    "IO Error while accessing file: " + file.getPath(),
                    e);
        }
        return crc32;
    }

    /**
     * Produces a salt of a certain file byte pattern, prepend value, and append value.
     *
     * @param file the file to read data for the CRC32 portion of the salt.
     * @param prependText the text to prepend to the file data.
     * @param appendText the text to append to the file data.
     * @return a hexadecimal string representation of the SHA256 hash of the file pattern, prepended
     * value, and appended value to create a file salt.
     */
    public static String getSalt(final File file, final String prependText, final String
            appendText) {
        String crc32 = computeCRC32(file);
        // With "a", "00001a2b" and "b" this gives "a00001a2bb". A null text becomes the four
        // letters "null".
        String textToHash = prependText + crc32 + appendText;
        // The UTF-8 bytes are bit-shuffled before hashing, so any change to shuffleBits or
        // rightRotateBits changes every salt.
        String salt = hashAString(shuffleBits(textToHash.getBytes(Charset.forName("UTF-8"))));

        // Null only when SHA-256 is unavailable.
        if (salt != null) {
            // hashAString yields uppercase hex; this returns 64 lowercase hex characters.
            salt = salt.toLowerCase();
        }

        return salt;
    }

    /**
     * Hashes data and produces a string of the SHA256 hash. The hash produced is a
     * hexadecimal representation of the SHA256 hash value.
     *
     * @param dataToHash bytes of data that will be hashed into a SHA256 hash value.
     * @return a hexadecimal representation of the SHA256 hash value for the given data.
     */
    private static String hashAString(byte[] dataToHash) {
        byte[] digest;
        String hashData = null;

        try {
            digest = MessageDigest.getInstance("SHA-256").digest(dataToHash);
            StringBuilder sb = new StringBuilder(digest.length * 2);

            for (byte b : digest) {
                // Negative bytes still format as two digits (0xFF gives "FF"), so 32 digest bytes
                // give 64 characters.
                sb.append(String.format("%02X", b));
            }
            hashData = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high,
                    TAG,
                    "Error in hashAString()",
                    e);
        }

        return hashData;
    }

    /**
     * The result must stay bit-for-bit as is because it feeds every salt. Count 0 or 8 returns the
     * byte unchanged, and 9 acts as 1.
     */
    static byte rightRotateBits(byte oldVal, int count) {
        if (count >= 8 || count <= -8) {
            count = count%8;
        }
        // 8 - count is taken before the shift. The right shift below carries the sign bit in, so
        // 0x80 with count 1 gives 0x00 | 0xC0 = 0xC0.
        byte left = (byte) (oldVal << 8 - count);
        byte right = (byte) (oldVal >> count);
        return (byte) (left | right);
    }

    private static byte[] shuffleBits(byte[] data) {
        byte[] out;

        // Empty input gives one zero byte, so hashing never sees an empty array.
        if (data.length == 0) {
            out = new byte[1];
        } else {
            out = new byte[data.length];

            for (int i = 0; i < data.length; i++) {
                // Each byte is rotated by its index (which wraps every 8) and then inverted. For
                // example, '0' (0x30) at index 0 gives 0xCF.
                out[i] = (byte) ~rightRotateBits(data[i], i);
            }
        }
        return out;
    }
}
