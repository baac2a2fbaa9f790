/*
 * MQTT QoS levels whose ordinals equal the protocol's wire values.
 */
package net.renberia.iot.mqtt.codec;

/**
 * Mqtt 消息质量等级
 *
 */
public enum MqttQoS {
	AT_MOST_ONCE,
	AT_LEAST_ONCE,
	EXACTLY_ONCE;

	/**
	 * 报文中的 qos 值
	 */
	public int value() {
		return ordinal();
	}
}
