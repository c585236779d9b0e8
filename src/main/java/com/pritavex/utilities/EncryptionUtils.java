package com.pritavex.utilities;

import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * <h1>EncryptionUtils</h1>
 * <p>
 * EncryptionUtils is a class which contains methods used by encryption operations.
 * </p>
 */
public class EncryptionUtils
{
    private static final String TAG = "TUEncryption";

    /**
     * Generate a random token as an upper-case hexadecimal string of at least 16 digits.
     * 
     * @param length
     *        number of random bits of the token
     * 
     * @return A randomly-generated token in hexadecimal representation.
     */
    public static String generateHexToken(int length, SecureRandom random)
    {
        // BigInteger(length, random) is uniform over 0 to 2^length − 1 and throws for a negative
        // length. %016X pads to 16 digits but never truncates, so 64 bits always give 16 digits
        // and 128 bits give up to 32.
        return String.format("%016X", new BigInteger(length, random));
    }

    /**
     * Static method for computing a SHA-256 hash of serverNonce, deviceSN and clientTime.
     * 
     * @param serverNonce
     * @param clientTime
     * @param deviceSN
     * @return Resulting hash as upper-case hexadecimal string, or null on error.
     */
    static String computeSha256Hash(String serverNonce, String clientTime, String deviceSN)
    {
        String hash = null;

        try
        {
            // Compute the SHA-256 hash
            MessageDigest md;
            md = MessageDigest.getInstance("SHA-256");
            // The input joins serverNonce, deviceSN and clientTime in that order, which differs
            // from the parameter order, with no separator. Null arguments become the text "null".
            byte[] bytes = md.digest((serverNonce + deviceSN + clientTime).getBytes(Charset
                    .forName("UTF-8")));

            // Generate the hexadecimal string from the digest.
            StringBuilder sb = new StringBuilder(2 * bytes.length);
            // %02X prints a negative byte as its unsigned two-digit value, so the result is always
            // 64 characters.
            for (byte b : bytes)
                sb.append(String.format("%02X", b));
            hash = sb.toString();

            TULog.utilitiesLog(TUBaseLogCode.DEBUG.low, TAG, "hash (" + hash.length() + ")", null);

        }
        catch (NoSuchAlgorithmException e)
        {
            TULog.utilitiesLog(TUBaseLogCode.ERROR.low, TAG, e.getMessage(), e);
            hash = null;
        }
        catch (Exception e)
        {
            TULog.utilitiesLog(TUBaseLogCode.ERROR.low, TAG, e.getMessage(), e);
            hash = null;
        }
        return hash;
    }

}
