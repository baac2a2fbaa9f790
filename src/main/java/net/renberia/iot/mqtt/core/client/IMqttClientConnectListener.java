package net.renberia.iot.mqtt.core.client;

import org.tio.core.ChannelContext;

/**
 * 客户端连接监听
 *
 */
@FunctionalInterface
public interface IMqttClientConnectListener {

	/**
	 * CONNACK 已接受，isReconnect 表示是否为重连
	 */
	void onConnected(ChannelContext context, boolean isReconnect);

}
