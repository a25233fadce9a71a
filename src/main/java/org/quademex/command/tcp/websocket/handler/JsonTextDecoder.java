/*
 * Text-message decoder that turns the JSON string payload into an instance of the transport's
 * configured request class, using the injected JsonEngine; the base class wraps any failure.
 */
package org.quademex.command.tcp.websocket.handler;

import org.quademex.json.JsonEngine;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;

@ChannelHandler.Sharable
public class JsonTextDecoder extends TextMessageDecoder {

	private JsonEngine jsonEngine;

	public JsonTextDecoder(JsonEngine jsonEngine) {
		this.jsonEngine = jsonEngine;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected Object decode(String data, Class type, Channel channel) {
		logger.trace("receive json data from {}, json: {}",
				channel.getRemoteAddress(), data);
		return jsonEngine.readObject(data, type);
	}

}
