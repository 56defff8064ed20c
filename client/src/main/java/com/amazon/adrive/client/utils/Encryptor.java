package com.amazon.adrive.client.utils;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Encryptor {
	public static class EncryptionException extends Exception {
		private static final long serialVersionUID = -3049458478669112363L;

		public EncryptionException(Exception e){
			super(e);
		}
	}
	
    private static final String CHARSET = "UTF8";
    private static final String METHOD = "AES";
    private final static Logger logger = LoggerFactory.getLogger(Encryptor.class);
    
    private static Cipher cipher = null;
    private static Base64 base64 = new Base64();
    
    static {
        try {
            // NoPadding means each plaintext and ciphertext must be a multiple of 16 bytes. Other
            // lengths make doFinal throw, and the caller sees that as an EncryptionException.
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            logger.error("No AES encryption method", e);
        } catch (NoSuchPaddingException e) {
            logger.error("No padding method", e);
        }
    }
    
    /**
     * This is the AES-128 key size. padKey maps any key to exactly this many bytes.
     */
    private final static int KEY_LEN = 16;
    /**
     * If the key is shorter than len, pad it with 0x00,
     * otherwise choose the first len bytes.
     * @param key
     * @return a key of length len
     */
    private static byte[] padKey(byte[] key, int len){
        byte[] nKey = new byte[len];
        int i = 0;
        for (i=0; i< key.length && i<len; i++){
            nKey[i] = key[i];
        }
        
        for(; i<len; i++){
            nKey[i] = 0;
        }
        return nKey;
    }
    
	/**
     * Encryption using AES with the given key, padded or cut to 16 bytes.
     * The ciphertext is encoded in base64 as the result.
     * @param key
     *      AES key, with length up to 16 bytes
     * @param plainText
     * @return the base64 encoded ciphertext
     * @throws EncryptionException
     */
    public static String encrypt(String key, String plainText) throws EncryptionException{
        // Whitespace-only keys are also rejected. This exception is thrown before the try block,
        // so it is not wrapped in EncryptionException.
        if(StringUtils.isBlank(key) || null == plainText){
            throw new IllegalArgumentException("Key and plaintext can't be empty");
        }
        
        String enStr = null;
        try{
            // Key length counts UTF-8 bytes, so multibyte characters reach the 16-byte limit
            // sooner and may be cut mid-character.
            byte[] rawKey = padKey(key.getBytes(CHARSET), KEY_LEN);
            final SecretKeySpec skeySpec = new SecretKeySpec(rawKey, METHOD);
            
            // init runs on every call because one static cipher serves all keys and both modes.
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            // A 20-byte plaintext fails here, while 32 bytes give 32 bytes of ciphertext, which is
            // 44 base64 characters.
            final byte[] encrypted = cipher.doFinal(plainText.getBytes(CHARSET));
            enStr =  base64.encodeToString(encrypted);
        }catch(Exception e){
            logger.error("Encrption exception", e);
            throw new EncryptionException(e);
        }
        return enStr;
    }
    
    public static String decrypt(String key, String encryptedText) 
    		throws EncryptionException{
        if(StringUtils.isBlank(key) || null == encryptedText){
            throw new IllegalArgumentException("Key and encryptedText can't be empty");
        }

        String plainText = "";
        try{
            // Read keys
            byte[] rawKey = padKey(key.getBytes(CHARSET), KEY_LEN);
            final SecretKeySpec skeySpec = new SecretKeySpec(rawKey, METHOD);

            // Decrypt the base64 decoded message with the padded key.
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] enText = base64.decode(encryptedText);
            byte[] original = cipher.doFinal(enText);
            plainText = new String(original, CHARSET);
        }catch (Exception e) {
            logger.error("Can't decrypt the encryptedText", e);
            throw new EncryptionException(e);
        }
        return plainText;
    }

}
