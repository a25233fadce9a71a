/*
 * Checks WebSocketTransportDecoder and WebSocketTransportEncoder on their own, in both key styles,
 * so the payload stays a raw string. It also checks which texts the decoder drops.
 */
package org.quademex.command.tcp.websocket.handler;

import static org.junit.Assert.*;

import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.junit.Test;
import org.quademex.command.CommandCfg;
import org.quademex.command.tcp.Transport;

public class WebSocketTransportTest {

	private final CommandCfg cfg = new CommandCfg(1001, "echo", String.class);

	private void assertRoundTrip(boolean commandStyle, String key) {
		CommandCfg.register(cfg);
		DecoderEmbedder<Transport> decoder = new DecoderEmbedder<Transport>(
				new WebSocketTransportDecoder(commandStyle));
		// The "a|b" inside the payload shows that only the first '|' splits key from payload.
		decoder.offer(new TextWebSocketFrame(key + "|{\"text\":\"a|b\"}"));
		Transport request = decoder.poll();
		assertSame(cfg, request.getCfg());
		assertEquals("{\"text\":\"a|b\"}", request.getPayload());

		EncoderEmbedder<TextWebSocketFrame> encoder = new EncoderEmbedder<TextWebSocketFrame>(
				new WebSocketTransportEncoder(commandStyle));
		encoder.offer(new Transport(cfg, "{\"text\":\"HI\"}"));
		assertEquals(key + "|{\"text\":\"HI\"}", encoder.poll().getText());
	}

	@Test
	public void commandStyle() {
		assertRoundTrip(true, "1001");
	}

	@Test
	public void namespaceStyle() {
		assertRoundTrip(false, "echo");
	}

	@Test
	public void dropsInvalidText() {
		CommandCfg.register(cfg);
		DecoderEmbedder<Transport> command = new DecoderEmbedder<Transport>(
				new WebSocketTransportDecoder(true));
		DecoderEmbedder<Transport> namespace = new DecoderEmbedder<Transport>(
				new WebSocketTransportDecoder(false));
		for (String text : new String[] { "1001", "9999|x", "echo|x" }) {
			// offer returns false when the decoder produced nothing. In command style, a missing
			// separator, an unknown id and a non-numeric key are each dropped.
			assertFalse(text, command.offer(new TextWebSocketFrame(text)));
		}
		for (String text : new String[] { "echo", "other|x", "1001|x" }) {
			// In namespace style, text with no separator, an unknown namespace, and a numeric key
			// that is not a namespace are each dropped.
			assertFalse(text, namespace.offer(new TextWebSocketFrame(text)));
		}
	}

}
