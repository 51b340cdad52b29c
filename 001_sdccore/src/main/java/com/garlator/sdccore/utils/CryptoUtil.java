/*
 * Static helpers that share one SecureRandom for AES keys and IVs; a key and IV from the two
 * generators are what encodeWithAES takes, and encodeWithRSA encrypts small data under a key that
 * parseRsaPublicKey can build from a modulus and exponent.
 */
package com.garlator.sdccore.utils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto for audit packages (AES-256 payload, key and IV RSA-encrypted with the TaxCore key) and
 * for the verification URL hash.
 */
public class CryptoUtil {

	private static final SecureRandom secureRandom = new SecureRandom();

	public static SecretKey generateRandomAES256SecretKey() throws Exception {
		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
		keyGenerator.init(256, secureRandom);
		return keyGenerator.generateKey();
	}

	public static byte[] generateRandomIVForAES() throws Exception {
		// 16 bytes, the AES block size, which CBC needs for its IV.
		byte[] iv = new byte[16];
		secureRandom.nextBytes(iv);
		return iv;
	}

	public static byte[] encodeWithAES(byte[] data, byte[] key, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The key must be 16, 24 or 32 bytes and the iv 16, else init throws; padding always adds
		// 1 to 16 bytes, so 32 bytes of data give 48.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	public static byte[] encodeWithRSA(byte[] data, RSAPublicKey publicKey) throws Exception {
		// PKCS#1 v1.5 takes at most the modulus length in bytes minus 11, so 245 bytes under a
		// 2048-bit key; more makes doFinal throw.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return cipher.doFinal(data);
	}

	public static byte[] generateMD5Hash(byte[] data) throws Exception {
		return MessageDigest.getInstance("MD5").digest(data);
	}

	public static PublicKey parseRsaPublicKey(BigInteger modulus, BigInteger exponent) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
	}
}
