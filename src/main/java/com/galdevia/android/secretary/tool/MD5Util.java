/*
 * Computes the MD5 digest of a string's bytes in the platform default charset and returns it as
 * lowercase hex. crypt pads each byte to two digits, so its result is 32 characters; getMD5Str
 * formats the digest as one positive BigInteger, so leading zeros are dropped and the result can
 * be shorter.
 */
package com.galdevia.android.secretary.tool;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /**
     * MD5加密
     *
     * @param strToEncrip
     * @return
     */
    public static String crypt(String strToEncrip) {
        // Null or empty input is rejected before any hashing.
        if (strToEncrip == null || 0 == strToEncrip.length()) {
            throw new IllegalArgumentException(
                    "String to encript cannot be null or zero length");
        }
        StringBuffer hexString = new StringBuffer();
        try {
            MessageDigest mdigest = MessageDigest.getInstance("MD5");
            mdigest.update(strToEncrip.getBytes());
            byte[] hash = mdigest.digest();
            for (int i = 0; i < hash.length; i++) {
                // A byte of 0x0a would print as "a" alone; the padding gives "0a", so each byte
                // keeps two digits.
                if ((0xff & hash[i]) < 0x10) {
                    hexString.append("0"
                            + Integer.toHexString((0xFF & hash[i])));
                } else {
                    hexString.append(Integer.toHexString(0xFF & hash[i]));
                }
            }
        } catch (NoSuchAlgorithmException e) {
            // If MD5 cannot be found, the empty buffer is returned as "".
            e.printStackTrace();
        }
        return hexString.toString();
    }

    // 定义加密方式
    private static final String KEY_ALGORITHM = "MD5";

    /**
     * MD5加密，结果不补前导零
     *
     * @param aes 要加密的字符串
     */
    public static String getMD5Str(String aes) throws Exception {
        try {
            MessageDigest digest = MessageDigest.getInstance(KEY_ALGORITHM);
            digest.update(aes.getBytes());
            // Signum 1 reads the digest as positive; a digest starting with byte 0x0f gives a
            // string starting with "f", 31 characters long.
            BigInteger bi = new BigInteger(1, digest.digest());
            return bi.toString(16); // 加密结果
        } catch (Exception e) {
            // Any failure, including the NullPointerException from a null input, is wrapped in a
            // plain Exception.
            throw new Exception("MD5加密出现错误，" + e.toString());
        }

    }

}
