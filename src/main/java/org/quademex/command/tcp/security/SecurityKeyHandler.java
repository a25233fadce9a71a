/*
 * Runs a key exchange on inbound raw buffers: a buffer whose first int is 100000 carries a hex RSA
 * modulus, and the handler answers with a fresh AES key encrypted under that public key. It stores
 * that AES key per channel for EncryptHandler and DecryptHandler. Every other buffer is rewound
 * and passed on, and non-buffer messages pass through untouched.
 */
package org.quademex.command.tcp.security;

import java.math.BigInteger;
import java.security.Key;
import java.security.spec.RSAPublicKeySpec;

import org.quademex.core.crypto.Crypto;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelLocal;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.jboss.netty.util.CharsetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 密钥信息
 * 
 */
@ChannelHandler.Sharable
public class SecurityKeyHandler extends OneToOneDecoder {

	private static final Logger logger = LoggerFactory
			.getLogger(SecurityKeyHandler.class);

	/**
	 * With the true flag, Netty drops a channel's entry when the channel closes, so keys do not
	 * outlive their connection.
	 */
	private static final ChannelLocal<Key> local = new ChannelLocal<Key>(true);

	final static Crypto dataCrypto = Crypto.aes().setCipherMode("CBC")
			.setPaddingMode("PKCS5Padding");

	private final Crypto keyCrypto = Crypto.rsa();
	private final BigInteger exponent = new BigInteger(
			"10001", 16);

	public static Key dataKey(Channel channel) {
		return local.get(channel);
	}

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel,
			Object msg) throws Exception {
		if (!(msg instanceof ChannelBuffer)) {
			return msg;
		}

		// decode secure information
		ChannelBuffer buffer = (ChannelBuffer) msg;
		// Needs at least four readable bytes; a shorter buffer makes this read throw.
		int command = buffer.readInt();
		if (command == 100000) {
			// Returning null afterwards keeps the exchange message from reaching later handlers.
			generateKey(channel, buffer);
			// break chain
			return null;
		}

		// continue
		buffer.resetReaderIndex();
		return msg;
	}

	private void generateKey(Channel channel, ChannelBuffer buffer)
			throws Exception {
		// create data crypto key
		final Key dataKey = dataCrypto.generateRandomKey(128);
		// A repeated exchange on the same channel replaces the earlier key.
		local.set(channel, dataKey);

		// create public crypto key
		final int index = buffer.readerIndex();
		final int length = buffer.readableBytes();
		final String keystr = buffer.toString(index, length, CharsetUtil.UTF_8);
		logger.info("received public key: {}, from {}", keystr, channel);

		// The rest of the buffer is parsed as a base-16 string; empty or non-hex text makes
		// BigInteger throw NumberFormatException.
		final BigInteger modulus = new BigInteger(keystr, 16);

		final RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus,
				exponent);
		final Key publicKey = keyCrypto.generatePublicKey(keySpec);

		// encrypt crypto key
		byte[] keyEncrypt = keyCrypto.encrypt(dataKey.getEncoded(), publicKey);
		// Four extra bytes hold the int header; with a 2048-bit modulus the RSA output is 256
		// bytes, giving a capacity of 260.
		ChannelBuffer response = ChannelBuffers
				.dynamicBuffer(keyEncrypt.length + 4);
		response.writeInt(100000);
		response.writeBytes(keyEncrypt);
		channel.write(response);
	}

}
