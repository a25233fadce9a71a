/*
 * Wraps javax.crypto for AES or RSA. A factory picks the algorithm, optional chained setters add a
 * cipher and padding mode, and encrypt or decrypt then does the work. Each call builds a new
 * Cipher, so calls share no cipher state.
 */
package org.quademex.core.crypto;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

/**
 * 加密解密，每次调用使用新的 Cipher；需要 IV 的模式把 IV 放在密文之前
 * 
 */
public class Crypto {

	private final String algorithm;

	/**
	 * When null, the provider's default transformation for the algorithm is used. When set,
	 * paddingMode must be set too, because both go into the transformation name.
	 */
	private String cipherMode;

	private String paddingMode;

	private Crypto(String algorithm) {
		this.algorithm = algorithm;
	}

	public static Crypto aes() {
		return new Crypto("AES");
	}

	public static Crypto rsa() {
		return new Crypto("RSA");
	}

	public Crypto setCipherMode(String cipherMode) {
		this.cipherMode = cipherMode;
		return this;
	}

	public Crypto setPaddingMode(String paddingMode) {
		this.paddingMode = paddingMode;
		return this;
	}

	public Key generateRandomKey(int bits) throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance(algorithm);
		generator.init(bits);
		return generator.generateKey();
	}

	public Key generatePublicKey(KeySpec keySpec) throws Exception {
		return KeyFactory.getInstance(algorithm).generatePublic(keySpec);
	}

	public byte[] encrypt(byte[] data, Key key) throws Exception {
		Cipher cipher = cipher();
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// This is null for transformations without an IV, and then the ciphertext is returned
		// alone.
		byte[] iv = cipher.getIV();
		byte[] encrypted = cipher.doFinal(data);
		if (iv == null) {
			return encrypted;
		}

		// The output is the IV followed by the ciphertext. With AES/CBC/PKCS5Padding, a 14-byte
		// input pads to 16, giving 16 + 16 = 32 bytes.
		byte[] result = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, result, 0, iv.length);
		System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
		return result;
	}

	public byte[] decrypt(byte[] data, Key key) throws Exception {
		Cipher cipher = cipher();
		if (cipherMode == null) {
			cipher.init(Cipher.DECRYPT_MODE, key);
			return cipher.doFinal(data);
		}

		// Takes the IV to be one block long (16 bytes for AES) and to sit at the front, as encrypt
		// lays it out.
		int ivLength = cipher.getBlockSize();
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0,
				ivLength));
		return cipher.doFinal(data, ivLength, data.length - ivLength);
	}

	private Cipher cipher() throws Exception {
		if (cipherMode == null) {
			return Cipher.getInstance(algorithm);
		}
		return Cipher.getInstance(algorithm + "/" + cipherMode + "/"
				+ paddingMode);
	}

}
