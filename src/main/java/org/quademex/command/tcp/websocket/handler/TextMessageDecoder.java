/*
 * Base for inbound text decoders. It takes each Transport's String payload, looks up the request
 * class from the transport's configuration, and lets the subclass turn the text into an object
 * that replaces the payload.
 */
package org.quademex.command.tcp.websocket.handler;

import org.quademex.command.tcp.Transport;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TextMessageDecoder extends OneToOneDecoder {

	/**
	 * Bound to this base class, so every subclass logs under this one logger name.
	 */
	protected final Logger logger = LoggerFactory
			.getLogger(TextMessageDecoder.class);

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel,
			Object msg) throws Exception {
		// 判断数据类型
		if (!(msg instanceof Transport)) {
			return msg;
		}

		Transport transport = (Transport) msg;
		// The cast sits outside the try, so a non-String payload throws ClassCastException without
		// the warning or wrapping below.
		String data = (String) transport.getPayload();
		try {
			@SuppressWarnings("rawtypes")
			Class requestType = transport.getCfg().getRequestClass();
			Object request = decode(data, requestType, channel);
			transport.setPayload(request);
			return transport;
		} catch (Exception e) {
			logger.warn("Can not de-serialize the message, data: {} for {}",
					data, transport.getCfg());
			throw new RuntimeException("Can not de-serialize the message.", e);
		}

	}

	@SuppressWarnings("rawtypes")
	protected abstract Object decode(String data, Class type, Channel channel);

}
