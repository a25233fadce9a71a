/*
 * Splits text at its first '|' and looks the key up by namespace. Subclasses override findCfg to
 * change how the key is resolved.
 */
package org.quademex.command.tcp.transport;

import org.quademex.command.CommandCfg;
import org.quademex.command.tcp.Transport;
import org.jboss.netty.channel.Channel;

/**
 * 文本格式：namespace|payload
 * 
 */
public class NamespaceDecoder implements TransportDecoder {

	@Override
	public Transport decode(String text, Channel channel) throws Exception {
		// Only the first '|' separates key from payload, so "echo|a|b" gives key "echo" and
		// payload "a|b". Text with no separator, or with an unregistered key, gives null instead
		// of an exception.
		int index = text.indexOf('|');
		if (index < 0) {
			return null;
		}

		CommandCfg cfg = findCfg(text.substring(0, index));
		if (cfg == null) {
			return null;
		}
		return new Transport(cfg, text.substring(index + 1));
	}

	protected CommandCfg findCfg(String key) {
		return CommandCfg.findByNamespace(key);
	}

}
