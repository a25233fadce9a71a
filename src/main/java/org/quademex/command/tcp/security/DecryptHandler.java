/*
 * Replaces the byte[] payload of each inbound Transport with its AES/CBC decryption, using the key
 * that SecurityKeyHandler stored for the channel, and passes every other message through
 * unchanged. Because the key is looked up per channel, one sharable instance can serve all
 * pipelines.
 */
package org.quademex.command.tcp.security;

import java.security.Key;

import org.quademex.command.tcp.Transport;
import org.quademex.core.util.Hex;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解密
 * 
 */
@ChannelHandler.Sharable
public class DecryptHandler extends OneToOneDecoder {

	private static final Logger logger = LoggerFactory
			.getLogger(DecryptHandler.class);

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel,
			Object msg) throws Exception {
		if (!(msg instanceof Transport)) {
			return msg;
		}

		Transport transport = (Transport) msg;
		// The payload must already be a byte array here; any other type fails this cast with a
		// ClassCastException.
		byte[] data = (byte[]) transport.getPayload();
		if (logger.isTraceEnabled()) {
			logger.trace("decrypt received data, {}", Hex.encodeHexString(data));
		}
		data = decrypt(data, channel);
		transport.setPayload(data);
		return transport;
	}

	public byte[] decrypt(byte[] data, Channel channel) throws Exception {
		Key key = SecurityKeyHandler.dataKey(channel);
		// The key comes from the latest key exchange on this channel.
		return SecurityKeyHandler.dataCrypto.decrypt(data, key);
	}

}
