/*
 * Renders each outbound Transport to text with the command-style or namespace-style encoder picked
 * in the constructor and sends it as a WebSocket text frame; other messages go out unchanged. It
 * is the outbound counterpart of WebSocketTransportDecoder.
 */
package org.quademex.command.tcp.websocket.handler;

import org.quademex.command.tcp.Transport;
import org.quademex.command.tcp.transport.CommandEncoder;
import org.quademex.command.tcp.transport.NamespaceEncoder;
import org.quademex.command.tcp.transport.TransportEncoder;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class WebSocketTransportEncoder extends OneToOneEncoder {

	private static final Logger logger = LoggerFactory
			.getLogger(WebSocketTransportEncoder.class);

	private TransportEncoder transportEncoder;

	public WebSocketTransportEncoder(boolean commandStyle) {
		this.transportEncoder = (commandStyle ? new CommandEncoder()
				: new NamespaceEncoder());
	}

	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel,
			Object msg) throws Exception {
		if (!(msg instanceof Transport)) {
			return msg;
		}

		Transport t = (Transport) msg;
		logger.trace("send to client {}, transport data: {} ",
				channel.getRemoteAddress(), t);

		String text = null;
		try {
			// Unlike the decoder, a failure here is logged and rethrown, so the write fails
			// instead of being dropped.
			text = transportEncoder.encodeText(t);
		} catch (Exception ex) {
			logger.warn("encode websocket message failed", ex);
			throw ex;
		}

		if (logger.isTraceEnabled()) {
			logger.trace("transport data: {}", text);
		}
		// The frame replaces the Transport, so later outbound handlers see only the frame.
		return new TextWebSocketFrame(text);
	}

}
