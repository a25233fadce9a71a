/*
 * Base for outbound text encoders. Each Transport's payload object goes to the subclass, and the
 * returned string replaces it in the same Transport; other messages pass through.
 */
package org.quademex.command.tcp.websocket.handler;

import org.quademex.command.tcp.Transport;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文本消息编码
 * 
 */
public abstract class TextMessageEncoder extends OneToOneEncoder {
	
	protected final Logger logger = LoggerFactory
			.getLogger(TextMessageEncoder.class);

	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel,
			Object msg) throws Exception {
		// 判断传输数据类型
		if (!(msg instanceof Transport)) {
			return msg;
		}

		try {
			Transport transport = (Transport) msg;
			Object message = transport.getPayload();
			String data = encode(message, channel);
			transport.setPayload(data);
			return transport;
		} catch (Exception e) {
			logger.error("Cannot serialize object", e);
			// The original exception is rethrown after logging, whereas the decoder side wraps it.
			throw e;
		}
	}

	protected abstract String encode(Object response, Channel channel);

}
