/*
 * Runs a WebSocket echo server on localhost. main registers command 1001 / "echo" with EchoRequest
 * and builds a Netty pipeline for each connection. Inbound, HTTP decoding serves the handshake,
 * WebSocketTransportDecoder splits key|payload, and JsonTextDecoder turns the payload into an
 * EchoRequest. EchoHandler then replies with the text in upper case. Outbound, Netty walks the
 * pipeline backwards, so a reply becomes JSON before WebSocketTransportEncoder adds the key.
 * Connections are tracked in ConnectionManager.
 */
package org.quademex.command.tcp.example;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import org.quademex.command.CommandCfg;
import org.quademex.command.tcp.Transport;
import org.quademex.command.tcp.support.ConnectionManager;
import org.quademex.command.tcp.websocket.handler.JsonTextDecoder;
import org.quademex.command.tcp.websocket.handler.JsonTextEncoder;
import org.quademex.command.tcp.websocket.handler.WebSocketTransportDecoder;
import org.quademex.command.tcp.websocket.handler.WebSocketTransportEncoder;
import org.quademex.json.JsonEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 示例：WebSocket 命令服务器，回复大写的 text。
 * 参数：端口 [namespace]
 * 
 */
public class EchoServer {

	private static final Logger logger = LoggerFactory
			.getLogger(EchoServer.class);

	public static class EchoRequest {
		public String text;
	}

	public static void main(String[] args) {
		final int port = Integer.parseInt(args[0]);
		// Command style is the default. Only a second argument of exactly "namespace" turns it
		// off: "8080" uses keys like 1001, while "8080 namespace" uses "echo".
		final boolean commandStyle = !(args.length > 1 && "namespace"
				.equals(args[1]));
		CommandCfg.register(new CommandCfg(1001, "echo", EchoRequest.class));

		final JsonEngine jsonEngine = new JsonEngine();
		// The boss and worker threads from these pools are not daemon threads, so the process
		// keeps running after main returns.
		ServerBootstrap bootstrap = new ServerBootstrap(
				new NioServerSocketChannelFactory(
						Executors.newCachedThreadPool(),
						Executors.newCachedThreadPool()));
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {

			@Override
			public ChannelPipeline getPipeline() {
				// A new set of handlers is built for each channel, which keeps EchoHandler's
				// handshaker per connection. The aggregator joins a chunked request of up to 65536
				// content bytes into one HttpRequest for the handshake.
				return Channels.pipeline(new HttpRequestDecoder(),
						new HttpChunkAggregator(65536),
						new HttpResponseEncoder(),
						new WebSocketTransportDecoder(commandStyle),
						new JsonTextDecoder(jsonEngine),
						new WebSocketTransportEncoder(commandStyle),
						new JsonTextEncoder(jsonEngine), new EchoHandler(port));
			}
		});
		// Bound to the loopback address only, so only local clients can connect.
		bootstrap.bind(new InetSocketAddress("127.0.0.1", port));
		logger.info("listening on ws://127.0.0.1:{}/, command style: {}",
				port, commandStyle);
	}

	private static class EchoHandler extends SimpleChannelUpstreamHandler {

		private final int port;

		/**
		 * Set by the handshake request and used later to answer a close frame on the same
		 * connection.
		 */
		private WebSocketServerHandshaker handshaker;

		EchoHandler(int port) {
			this.port = port;
		}

		@Override
		public void channelConnected(ChannelHandlerContext ctx,
				ChannelStateEvent e) {
			ConnectionManager.getInstance().addChannel(e.getChannel());
			logger.info("connected: {}", ConnectionManager.getInstance()
					.connectedCount());
		}

		@Override
		public void channelClosed(ChannelHandlerContext ctx,
				ChannelStateEvent e) {
			ConnectionManager.getInstance().closeChannel(e.getChannel(),
					"client closed");
			logger.info("connected: {}", ConnectionManager.getInstance()
					.connectedCount());
		}

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
			Object msg = e.getMessage();
			if (msg instanceof HttpRequest) {
				WebSocketServerHandshakerFactory factory = new WebSocketServerHandshakerFactory(
						"ws://127.0.0.1:" + port + "/", null, false);
				handshaker = factory.newHandshaker((HttpRequest) msg);
				// A null handshaker means the client's WebSocket version is not supported, and the
				// client gets that response instead.
				if (handshaker == null) {
					factory.sendUnsupportedWebSocketVersionResponse(e
							.getChannel());
				} else {
					handshaker.handshake(e.getChannel(), (HttpRequest) msg);
				}
			} else if (msg instanceof CloseWebSocketFrame) {
				handshaker.close(e.getChannel(), (CloseWebSocketFrame) msg);
			} else if (msg instanceof Transport) {
				Transport request = (Transport) msg;
				EchoRequest reply = new EchoRequest();
				// By this point the payload has passed the JSON decoder and is cast to
				// EchoRequest. Reusing the request's cfg gives the reply the same key, so
				// "1001|{"text":"hi"}" is answered with "1001|{"text":"HI"}".
				reply.text = ((EchoRequest) request.getPayload()).text
						.toUpperCase();
				e.getChannel().write(new Transport(request.getCfg(), reply));
			}
		}

	}

}
