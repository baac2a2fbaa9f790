package net.renberia.iot.mqtt.core.client;

import org.tio.core.ChannelContext;

/**
 * 客户端连接监听
 *
 */
@FunctionalInterface
public interface IMqttClientConnectListener {

	/**
	 * 连接成功，CONNACK 已接受
	 *
	 * @param context     ChannelContext
	 * @param isReconnect 是否为重连
	 */
	void onConnected(ChannelContext context, boolean isReconnect);

}
