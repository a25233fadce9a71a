/*
 * Keeps a registry, shared across the JVM, of command configurations. Each configuration pairs a
 * numeric id and a namespace with a request class, so a decoder can resolve a message key given in
 * either form. register fills both static maps, and the find methods read them from any thread,
 * returning null for unknown keys.
 */
package org.quademex.command;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 命令配置，以 id 或 namespace 注册、查找
 * 
 */
public class CommandCfg {

	private static final ConcurrentMap<Integer, CommandCfg> idMap = new ConcurrentHashMap<Integer, CommandCfg>();

	private static final ConcurrentMap<String, CommandCfg> namespaceMap = new ConcurrentHashMap<String, CommandCfg>();

	private final int id;

	private final String namespace;

	@SuppressWarnings("rawtypes")
	private final Class requestClass;

	@SuppressWarnings("rawtypes")
	public CommandCfg(int id, String namespace, Class requestClass) {
		this.id = id;
		this.namespace = namespace;
		this.requestClass = requestClass;
	}

	/**
	 * Stores cfg under both keys. Registering an existing id or namespace again replaces that
	 * entry, but the old cfg stays under its other key: after (1, "a") then (1, "b"), "a" still
	 * maps to the first cfg. The namespace must not be null, because ConcurrentHashMap rejects
	 * null keys.
	 */
	public static void register(CommandCfg cfg) {
		idMap.put(cfg.id, cfg);
		namespaceMap.put(cfg.namespace, cfg);
	}

	public static CommandCfg findById(int id) {
		return idMap.get(id);
	}

	public static CommandCfg findByNamespace(String namespace) {
		return namespaceMap.get(namespace);
	}

	public int getId() {
		return id;
	}

	public String getNamespace() {
		return namespace;
	}

	@SuppressWarnings("rawtypes")
	public Class getRequestClass() {
		return requestClass;
	}

	@Override
	public String toString() {
		return "CommandCfg [id=" + id + ", namespace=" + namespace + "]";
	}

}
