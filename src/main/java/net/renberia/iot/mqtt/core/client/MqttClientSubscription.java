/*
 * Pairs a topic filter with its requested QoS and listener, and decides with MQTT wildcard rules
 * whether a received topic belongs to it.
 */
package net.renberia.iot.mqtt.core.client;

import net.renberia.iot.mqtt.codec.MqttQoS;

/**
 * 客户端订阅
 *
 */
public class MqttClientSubscription {
	private final MqttQoS mqttQoS;
	private final String topicFilter;
	private final IMqttClientMessageListener listener;

	public MqttClientSubscription(MqttQoS mqttQoS, String topicFilter, IMqttClientMessageListener listener) {
		this.mqttQoS = mqttQoS;
		this.topicFilter = topicFilter;
		this.listener = listener;
	}

	public MqttQoS getMqttQoS() {
		return mqttQoS;
	}

	public String getTopicFilter() {
		return topicFilter;
	}

	public IMqttClientMessageListener getListener() {
		return listener;
	}

	/**
	 * topic 是否匹配 topicFilter，支持 + 和 #
	 */
	public boolean matches(String topic) {
		// Topics starting with $, such as $SYS/x, match only filters that also start with $, so #
		// does not catch them.
		if (topic.startsWith("$") && !topicFilter.startsWith("$")) {
			return false;
		}
		// Limit -1 keeps empty levels: "a/" splits into "a" and "", so filter "+" does not match
		// it.
		String[] filterLevels = topicFilter.split("/", -1);
		String[] topicLevels = topic.split("/", -1);
		for (int i = 0; i < filterLevels.length; i++) {
			// # matches the rest, including no level at all, so a/# matches a.
			if ("#".equals(filterLevels[i])) {
				return true;
			}
			if (i >= topicLevels.length || !("+".equals(filterLevels[i]) || filterLevels[i].equals(topicLevels[i]))) {
				return false;
			}
		}
		// Equal level counts reject a shorter filter, so a/b does not match a/b/c.
		return filterLevels.length == topicLevels.length;
	}
}
