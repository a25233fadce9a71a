/*
 * Carries one message through the pipeline. The command configuration is fixed, while the payload
 * can be replaced as the message is decoded, encoded or encrypted, for example from text to an
 * object or to bytes.
 */
package org.quademex.command.tcp;

import org.quademex.command.CommandCfg;

/**
 * 传输数据：命令配置及其消息
 * 
 */
public class Transport {

	private final CommandCfg cfg;

	private Object payload;

	public Transport(CommandCfg cfg, Object payload) {
		this.cfg = cfg;
		this.payload = payload;
	}

	public CommandCfg getCfg() {
		return cfg;
	}

	public Object getPayload() {
		return payload;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

	@Override
	public String toString() {
		return "Transport [cfg=" + cfg + ", payload=" + payload + "]";
	}

}
