/*
 * Checks that a WebSocket frame "1001|body" decodes into a Transport whose payload is a Message,
 * and that a Message reply encodes back. The body format is JSON through JsonEngine or XML through
 * XStream.
 */
package org.quademex.command.tcp.websocket.handler;

import static org.junit.Assert.*;

import org.jboss.netty.handler.codec.embedder.CodecEmbedderException;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.junit.Before;
import org.junit.Test;
import org.quademex.command.CommandCfg;
import org.quademex.command.tcp.Transport;
import org.quademex.json.JsonEngine;

import com.thoughtworks.xstream.XStream;

public class PayloadCodecTest {

	public static class Message {
		public String text;
	}

	private final CommandCfg cfg = new CommandCfg(1001, "echo", Message.class);

	@Before
	public void registerCfg() {
		// Each test instance builds its own cfg, and registering id 1001 again replaces the
		// earlier one, so the assertSame below holds.
		CommandCfg.register(cfg);
	}

	private void assertRoundTrip(TextMessageDecoder textDecoder,
			TextMessageEncoder textEncoder, String request, String reply) {
		DecoderEmbedder<Transport> decoder = new DecoderEmbedder<Transport>(
				new WebSocketTransportDecoder(true), textDecoder);
		decoder.offer(new TextWebSocketFrame("1001|" + request));
		Transport transport = decoder.poll();
		assertSame(cfg, transport.getCfg());
		assertEquals("hi", ((Message) transport.getPayload()).text);

		Message response = new Message();
		response.text = "HI";
		// Outbound handlers run from last to first, so textEncoder turns the Message into text
		// before WebSocketTransportEncoder adds "1001|".
		EncoderEmbedder<TextWebSocketFrame> encoder = new EncoderEmbedder<TextWebSocketFrame>(
				new WebSocketTransportEncoder(true), textEncoder);
		encoder.offer(new Transport(cfg, response));
		assertEquals("1001|" + reply, encoder.poll().getText());
	}

	@Test
	public void json() {
		JsonEngine engine = new JsonEngine();
		assertRoundTrip(new JsonTextDecoder(engine),
				new JsonTextEncoder(engine), "{\"text\":\"hi\"}",
				"{\"text\":\"HI\"}");
	}

	@Test
	public void xml() {
		XStream xstream = new XStream();
		// XStream only deserializes types it has been allowed, and the alias makes the root
		// element <message>.
		xstream.allowTypes(new Class[] { Message.class });
		xstream.alias("message", Message.class);
		assertRoundTrip(new XmlTextDecoder(xstream),
				new XmlTextEncoder(xstream),
				"<message><text>hi</text></message>",
				"<message>\n  <text>HI</text>\n</message>");
	}

	@Test
	public void invalidJsonIsNotPassedOn() {
		DecoderEmbedder<Transport> decoder = new DecoderEmbedder<Transport>(
				new WebSocketTransportDecoder(true), new JsonTextDecoder(
						new JsonEngine()));
		try {
			// The JSON is cut off, so decoding fails. The embedder wraps the error in
			// CodecEmbedderException and queues nothing.
			decoder.offer(new TextWebSocketFrame("1001|{\"text\":"));
			fail("invalid json decoded");
		} catch (CodecEmbedderException e) {
			assertEquals("Can not de-serialize the message.", e.getCause()
					.getMessage());
		}
		assertNull(decoder.poll());
	}

}
