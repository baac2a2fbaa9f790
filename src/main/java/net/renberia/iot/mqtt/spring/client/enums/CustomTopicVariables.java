/*
 * Placeholders usable in subscription topic filters, currently only ${clientId}.
 */
package net.renberia.iot.mqtt.spring.client.enums;

/**
 * 订阅主题中可用的变量
 *
 */
public enum CustomTopicVariables {
	/**
	 * 客户端 id
	 */
	CLIENT_ID("${clientId}");

	private final String placeholder;

	CustomTopicVariables(String placeholder) {
		this.placeholder = placeholder;
	}

	public String getPlaceholder() {
		return placeholder;
	}
}
