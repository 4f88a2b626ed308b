package com.obvario.smartcardio;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in ECB mode over whole 16-byte blocks, as the reader handshake and the encrypted frames
 * use it. There is no padding scheme: data is filled up with zero bytes to the block size, and the
 * receiver trims it by the length field inside the frame.
 */
final class AesCipher {

    private static final int BLOCK_SIZE = 16;

    private AesCipher() {
    }

    /**
     * Encrypts data zero-padded to a multiple of 16 bytes. Example: a 4-byte frame becomes one
     * 16-byte block, a 20-byte frame two blocks.
     */
    static byte[] encrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        int length = (data.length + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE;
        byte[] padded = new byte[length];
        System.arraycopy(data, 0, padded, 0, data.length);

        return newCipher(Cipher.ENCRYPT_MODE, key).doFinal(padded);
    }

    /**
     * Decrypts length bytes of in from offset into out from outOffset. The length must be a
     * multiple of 16; otherwise an IllegalBlockSizeException is thrown.
     */
    static int decrypt(byte[] key, byte[] in, int offset, int length, byte[] out, int outOffset)
            throws GeneralSecurityException {
        return newCipher(Cipher.DECRYPT_MODE, key).doFinal(in, offset, length, out, outOffset);
    }

    private static Cipher newCipher(int mode, byte[] key) throws GeneralSecurityException {
        // A key that is not 16 bytes long is rejected, so only AES-128 is used
        if ((key == null) || (key.length != BLOCK_SIZE)) {
            throw new java.security.InvalidKeyException("Key length must be 16 bytes");
        }

        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }
}
