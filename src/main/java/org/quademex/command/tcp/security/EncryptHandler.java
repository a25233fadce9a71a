/*
 * Encrypts the byte[] payload of each outbound Transport with the per-channel AES key held by
 * SecurityKeyHandler and writes the result back into the same Transport, leaving other messages
 * untouched; it is the mirror of the inbound decryption.
 */
package org.quademex.command.tcp.security;

import java.security.Key;

import org.quademex.command.tcp.Transport;
import org.quademex.core.util.Hex;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加密
 * 
 */
@ChannelHandler.Sharable
public class EncryptHandler extends OneToOneEncoder {

	private static final Logger logger = LoggerFactory
			.getLogger(EncryptHandler.class);

	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel,
			Object msg) throws Exception {
		if (!(msg instanceof Transport)) {
			return msg;
		}

		Transport transport = (Transport) msg;
		byte[] data = (byte[]) transport.getPayload();
		// The guard means the hex encoding of the plain bytes only runs when trace logging is on.
		if (logger.isTraceEnabled()) {
			logger.trace("encrypt send data, {}", Hex.encodeHexString(data));
		}

		data = encrypt(data, channel);
		transport.setPayload(data);

		return transport;
	}

	public byte[] encrypt(byte[] data, Channel channel) throws Exception {
		Key key = SecurityKeyHandler.dataKey(channel);
		// Both directions share this per-channel key and the one static cipher setup, so a new key
		// exchange switches encryption and decryption together.
		return SecurityKeyHandler.dataCrypto.encrypt(data, key);
	}

}
