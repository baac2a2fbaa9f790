package net.renberia.iot.mqtt.spring.client;

import net.renberia.iot.mqtt.core.client.MqttClientCreator;

/**
 * 客户端自定义配置
 *
 */
@FunctionalInterface
public interface MqttClientCustomizer {

	/**
	 * 客户端自定义配置
	 *
	 * @param clientCreator 客户端创建器
	 */
	void customize(MqttClientCreator clientCreator);

}
