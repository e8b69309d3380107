/*
 * Password-based AES encryption for byte arrays. encryptData derives a 256-bit key from the
 * passphrase with a fresh random 32-byte salt, then encrypts in CBC mode under a random 16-byte
 * IV. It returns salt, IV and ciphertext joined in that order. decryptData reads the same 48-byte
 * header from the front of its input, derives the key again with the same settings and decrypts
 * the rest, so both methods must share these constants.
 */
package jp.ne.cybenex.tanshanotora.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtil {

    /**
     * AES block size in bytes. It is also the IV length, and twice it gives the 32-byte salt.
     */
    private static final int BLOCK_LENGTH = 16;
    private static final int KEY_LENGTH = 256;
    /**
     * Changing this count or KEY_LENGTH changes the derived key, so data encrypted under the old
     * values would no longer decrypt.
     */
    private static final int ITERATION_COUNT = 1024;
    private static final String ENCRYPTION_ALGORITHM = "AES/CBC/PKCS5Padding";
    /**
     * The key factory: PBKDF2 with HMAC-SHA1.
     */
    private static final String KEYGEN_ALGORITHM = "PBKDF2WithHmacSHA1";

    public static byte[] encryptData(char [] passphrase, byte [] src) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException {
        byte[] dst = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One SecureRandom supplies both salt and IV, so each call gives different output even for
        // the same passphrase and input.
        SecureRandom rand = new SecureRandom();
        byte[] salt = new byte[BLOCK_LENGTH * 2];
        rand.nextBytes(salt);
        PBEKeySpec spec = new PBEKeySpec(passphrase, salt, ITERATION_COUNT, KEY_LENGTH);
        SecretKeyFactory keyGenerator = SecretKeyFactory.getInstance(KEYGEN_ALGORITHM);
        SecretKeySpec sks = new SecretKeySpec(keyGenerator.generateSecret(spec).getEncoded(), "AES");
        Cipher clsCipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        byte[] iv = new byte[BLOCK_LENGTH];
        rand.nextBytes(iv);
        IvParameterSpec ivParam = new IvParameterSpec(iv);
        clsCipher.init(Cipher.ENCRYPT_MODE, sks, ivParam);
        try {
            out.write(salt);
            out.write(iv);
            // Encrypts in one step. A 20-byte src pads to 32 bytes, giving 32 + 16 + 32 = 80 bytes
            // in all, and a 16-byte src also gains a full padding block.
            dst = clsCipher.doFinal(src);
            if (dst != null) {
                out.write(dst);
            }
            out.flush();
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    public static byte[] decryptData(char[] passphrase, byte[] raw) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException {
        ByteArrayInputStream in = new ByteArrayInputStream(raw);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] salt = new byte[BLOCK_LENGTH * 2];
            // Reads the header written by encryptData: the first 32 bytes are the salt, the next
            // 16 the IV.
            in.read(salt);
            byte[] iv = new byte[BLOCK_LENGTH];
            in.read(iv);
            PBEKeySpec spec = new PBEKeySpec(passphrase, salt, ITERATION_COUNT, KEY_LENGTH);
            SecretKeyFactory keyGenerator = SecretKeyFactory.getInstance(KEYGEN_ALGORITHM);
            SecretKeySpec sks = new SecretKeySpec(keyGenerator.generateSecret(spec).getEncoded(), "AES");
            Cipher clsCipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            IvParameterSpec ivParam = new IvParameterSpec(iv);
            clsCipher.init(Cipher.DECRYPT_MODE, sks, ivParam);
            byte[] buf = new byte[10240];
            // Passes the remaining ciphertext through in 10240-byte chunks. update can return null
            // when a chunk yields no complete block yet.
            for (int siz = 0; (siz = in.read(buf)) > 0; ) {
                byte [] dst = clsCipher.update(buf, 0, siz);
                if (dst != null) {
                    out.write(dst);
                }
            }
            // doFinal checks and strips the padding. A wrong passphrase or damaged input usually
            // fails here with BadPaddingException.
            byte [] dst = clsCipher.doFinal();
            if (dst != null) {
                out.write(dst);
            }
            out.flush();
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {}
            try {
                out.close();
            } catch (Exception e) {}
        }
    }
}
