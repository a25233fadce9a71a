/*
 * Text-message encoder that serializes the outbound payload to a JSON string with the injected
 * JsonEngine and logs it at trace level; the base class then stores the string back in the
 * transport.
 */
package org.quademex.command.tcp.websocket.handler;

import org.quademex.json.JsonEngine;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;

@ChannelHandler.Sharable
public class JsonTextEncoder extends TextMessageEncoder {

	private JsonEngine jsonEngine;

	public JsonTextEncoder(JsonEngine jsonEngine) {
		this.jsonEngine = jsonEngine;
	}

	@Override
	protected String encode(Object response, Channel channel) {
		String json = jsonEngine.writeJson(response);
		logger.trace("send json data to client {}, json: {}",
				channel.getRemoteAddress(), json);
		return json;
	}

}
