/*
 * Reads the key before '|' as a decimal id, so "1001|x" finds cfg 1001. A non-numeric key throws
 * NumberFormatException out of decode.
 */
package org.quademex.command.tcp.transport;

import org.quademex.command.CommandCfg;

/**
 * 文本格式：command id|payload
 * 
 */
public class CommandDecoder extends NamespaceDecoder {

	@Override
	protected CommandCfg findCfg(String key) {
		return CommandCfg.findById(Integer.parseInt(key));
	}

}
