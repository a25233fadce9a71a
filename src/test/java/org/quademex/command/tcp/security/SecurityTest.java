/*
 * Drives the key-exchange and payload-encryption handlers in an embedded pipeline, playing the
 * client by hand with its own RSA key pair. A key request carries the int 100000 and the client's
 * RSA modulus in hex. The answer repeats the int and holds the AES key encrypted with that public
 * key. After the exchange, outbound Transport payloads are expected to be AES/CBC ciphertext with
 * the IV in front, and inbound ones are expected to decrypt back to plain bytes.
 */
package org.quademex.command.tcp.security;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.util.CharsetUtil;
import org.junit.Before;
import org.junit.Test;
import org.quademex.command.tcp.Transport;

public class SecurityTest {

	private final DecoderEmbedder<Object> embedder = new DecoderEmbedder<Object>(
			new SecurityKeyHandler(), new DecryptHandler());

	private final Channel channel = embedder.getPipeline().getChannel();

	private KeyPair clientKeys;

	@Before
	public void generateClientKeys() throws Exception {
		// JUnit makes a new instance for each test, so each test gets a fresh embedder and adds
		// the encrypt handler once.
		embedder.getPipeline().addLast("encrypt", new EncryptHandler());
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		clientKeys = generator.generateKeyPair();
	}

	/** sends the client's public key, returns the AES key it decrypts */
	private byte[] exchangeKey() throws Exception {
		ChannelBuffer request = ChannelBuffers.dynamicBuffer();
		request.writeInt(100000);
		String modulus = ((RSAPublicKey) clientKeys.getPublic()).getModulus()
				.toString(16);
		request.writeBytes(modulus.getBytes(CharsetUtil.UTF_8));
		embedder.offer(request);

		ChannelBuffer answer = (ChannelBuffer) embedder.poll();
		// Exactly one answer is expected for the request.
		assertNull(embedder.poll());
		assertEquals(100000, answer.readInt());
		byte[] encryptedKey = new byte[answer.readableBytes()];
		answer.readBytes(encryptedKey);
		Cipher rsa = Cipher.getInstance("RSA");
		rsa.init(Cipher.DECRYPT_MODE, clientKeys.getPrivate());
		return rsa.doFinal(encryptedKey);
	}

	@Test
	public void keyExchange() throws Exception {
		byte[] key = exchangeKey();
		assertEquals(16, key.length);
		// 16 bytes is a 128-bit AES key, and it must equal the key stored for this channel.
		assertArrayEquals(SecurityKeyHandler.dataKey(channel).getEncoded(), key);

		ChannelBuffer other = ChannelBuffers.buffer(8);
		other.writeInt(7);
		other.writeInt(8);
		embedder.offer(other);
		ChannelBuffer passed = (ChannelBuffer) embedder.poll();
		// Traffic after the exchange is expected to pass untouched and unread, with readerIndex
		// still 0.
		assertEquals(0, passed.readerIndex());
		assertEquals(7, passed.readInt());
	}

	@Test
	public void payloadEncryption() throws Exception {
		byte[] key = exchangeKey();
		byte[] plain = "secret payload".getBytes(CharsetUtil.UTF_8);

		// Writes a copy so plain keeps its contents for the comparisons below, whatever the
		// handlers do with the array.
		channel.write(new Transport(null, plain.clone()));
		byte[] encrypted = (byte[]) ((Transport) embedder.poll()).getPayload();
		assertFalse(Arrays.equals(plain, encrypted));

		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The first 16 bytes are the IV. "secret payload" is 14 bytes, padded to 16, so the
		// payload is 32 bytes long.
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
				new IvParameterSpec(encrypted, 0, 16));
		assertArrayEquals(plain, aes.doFinal(encrypted, 16, encrypted.length - 16));

		embedder.offer(new Transport(null, encrypted));
		assertArrayEquals(plain,
				(byte[]) ((Transport) embedder.poll()).getPayload());
	}

}
