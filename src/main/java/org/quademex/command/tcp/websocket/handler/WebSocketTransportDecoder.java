/*
 * Turns inbound WebSocket text frames into Transport objects with the command-style or
 * namespace-style parser chosen at construction, and passes other messages through. Frames that
 * throw while parsing or parse to null are logged and dropped, and the channel stays open.
 */
package org.quademex.command.tcp.websocket.handler;

import org.quademex.command.tcp.Transport;
import org.quademex.command.tcp.transport.CommandDecoder;
import org.quademex.command.tcp.transport.NamespaceDecoder;
import org.quademex.command.tcp.transport.TransportDecoder;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class WebSocketTransportDecoder extends OneToOneDecoder {

	private static final Logger logger = LoggerFactory
			.getLogger(WebSocketTransportDecoder.class);

	private TransportDecoder transportDecoder;

	public WebSocketTransportDecoder(boolean commandStyle) {
		// true selects CommandDecoder and false NamespaceDecoder; the choice is fixed for the
		// handler's life.
		this.transportDecoder = (commandStyle ? new CommandDecoder()
				: new NamespaceDecoder());
	}

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel,
			Object msg) throws Exception {
		if (!(msg instanceof TextWebSocketFrame)) {
			return msg;
		}

		TextWebSocketFrame frame = (TextWebSocketFrame) msg;
		String text = frame.getText();
		logger.trace("receive from client {}, text: {}",
				channel.getRemoteAddress(), text);

		Transport transport = null;
		try {
			transport = transportDecoder.decode(text, channel);
		} catch (Exception ex) {
			logger.warn("decode websocket message failed", ex);
			// Returning null stops the frame here instead of sending the exception up the
			// pipeline.
			return null;
		}

		if (transport == null) {
			logger.warn("invalid text {} from client {}", text,
					channel.getRemoteAddress());
			return null;
		}

		logger.trace("receive from client {}, transport data: {}",
				channel.getRemoteAddress(), transport);
		return transport;
	}

}
