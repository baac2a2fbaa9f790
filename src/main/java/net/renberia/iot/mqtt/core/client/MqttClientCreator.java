/*
 * Fluent builder for one MQTT client's connection settings. Each setter returns the builder, and
 * connectSync hands this instance to a new MqttClient, which reads the settings while connecting.
 */
package net.renberia.iot.mqtt.core.client;

/**
 * Mqtt 客户端创建器
 *
 */
public class MqttClientCreator {
	private String ip = "127.0.0.1";
	private int port = 1883;
	/**
	 * Sent as the MQTT client identifier and also used in the t-io config and thread pool name.
	 */
	private String clientId;
	/** 连接超时，单位秒 */
	private Integer timeout;
	private IMqttClientConnectListener connectListener;

	public MqttClientCreator ip(String ip) {
		this.ip = ip;
		return this;
	}

	public MqttClientCreator port(int port) {
		this.port = port;
		return this;
	}

	public MqttClientCreator clientId(String clientId) {
		this.clientId = clientId;
		return this;
	}

	public MqttClientCreator timeout(int timeout) {
		this.timeout = timeout;
		return this;
	}

	public MqttClientCreator connectListener(IMqttClientConnectListener connectListener) {
		this.connectListener = connectListener;
		return this;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getClientId() {
		return clientId;
	}

	public Integer getTimeout() {
		return timeout;
	}

	public IMqttClientConnectListener getConnectListener() {
		return connectListener;
	}

	/**
	 * 同步连接，CONNACK 接受后返回
	 */
	public MqttClient connectSync() {
		// Blocks until CONNACK is accepted, or throws IllegalStateException.
		return new MqttClient(this).connect();
	}
}
