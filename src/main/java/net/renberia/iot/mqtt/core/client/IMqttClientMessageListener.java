package net.renberia.iot.mqtt.core.client;

/**
 * 客户端消息监听
 *
 */
@FunctionalInterface
public interface IMqttClientMessageListener {

	/**
	 * 收到订阅的消息
	 */
	void onMessage(String topic, byte[] payload);

}
