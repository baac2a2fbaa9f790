package net.renberia.iot.mqtt.spring.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.renberia.iot.mqtt.codec.MqttQoS;
import net.renberia.iot.mqtt.core.client.IMqttClientConnectListener;
import net.renberia.iot.mqtt.core.client.IMqttClientMessageListener;
import net.renberia.iot.mqtt.core.client.MqttClient;
import net.renberia.iot.mqtt.core.client.MqttClientCreator;
import net.renberia.iot.mqtt.core.client.MqttClientSubscription;
import net.renberia.iot.mqtt.spring.client.enums.CustomTopicVariables;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.core.Ordered;
import org.springframework.util.StringUtils;
import org.tio.client.ClientChannelContext;
import org.tio.client.TioClient;
import org.tio.client.TioClientConfig;

/**
 * Mqtt 客户端模板方法
 *
 */
public class MqttClientTemplate implements SmartInitializingSingleton, DisposableBean, Ordered {
	/**
	 * This is the bean name that MqttClientSubscribe uses by default to pick its template.
	 */
	public static final String DEFAULT_CLIENT_TEMPLATE_BEAN = "mqttClientTemplate";

	private final List<MqttClientCreator> clientCreatorList;
	private final ObjectProvider<IMqttClientConnectListener> clientConnectListenerObjectProvider;
	private final ObjectProvider<MqttClientCustomizer> customizersObjectProvider;
	/** client id -> sub 临时消息 */
	private final Map<String, List<MqttClientSubscription>> tempSubscriptionListMap;
	/**
	 * Empty until afterSingletonsInstantiated fills it. Only destroy iterates it afterwards.
	 */
	private List<MqttClient> clientList;

	public MqttClientTemplate(List<MqttClientCreator> clientCreatorList,
							  ObjectProvider<IMqttClientConnectListener> clientConnectListenerObjectProvider) {
		// With no customizer provider, afterSingletonsInstantiated skips customization.
		this(clientCreatorList, clientConnectListenerObjectProvider, null);
	}

	public MqttClientTemplate(List<MqttClientCreator> clientCreatorList,
							  ObjectProvider<IMqttClientConnectListener> clientConnectListenerObjectProvider,
							  ObjectProvider<MqttClientCustomizer> customizersObjectProvider) {
		this.clientCreatorList = clientCreatorList;
		this.clientConnectListenerObjectProvider = clientConnectListenerObjectProvider;
		this.customizersObjectProvider = customizersObjectProvider;
		this.tempSubscriptionListMap = new ConcurrentHashMap<>();
		this.clientList = new ArrayList<>();
	}

	/**
	 * 订阅主题，指定 clientId
	 *
	 * @param clientId    clientId
	 * @param topicFilter 订阅主题
	 * @param listener    消息监听
	 * @return MqttClient
	 */
	public MqttClient subQos0(String clientId,
							  String topicFilter,
							  IMqttClientMessageListener listener) {
		MqttClient client = getClientByClientId(clientId);
		return client.subscribe(topicFilter, MqttQoS.AT_MOST_ONCE, listener);
	}

	/**
	 * 订阅主题，指定 clientId
	 *
	 * @param clientId    clientId
	 * @param topicFilter 订阅主题
	 * @param listener    消息监听
	 * @return MqttClient
	 */
	public MqttClient subQos1(String clientId,
							  String topicFilter,
							  IMqttClientMessageListener listener) {
		MqttClient client = getClientByClientId(clientId);
		return client.subscribe(topicFilter, MqttQoS.AT_LEAST_ONCE, listener);
	}

	/**
	 * 订阅主题，指定 clientId
	 *
	 * @param clientId    clientId
	 * @param topicFilter 订阅主题
	 * @param listener    消息监听
	 * @return MqttClient
	 */
	public MqttClient subQos2(String clientId,
							  String topicFilter,
							  IMqttClientMessageListener listener) {
		MqttClient client = getClientByClientId(clientId);
		return client.subscribe(topicFilter, MqttQoS.EXACTLY_ONCE, listener);
	}

	/**
	 * 订阅主题，指定 clientId
	 *
	 * @param clientId    clientId
	 * @param topicFilter 订阅主题
	 * @param mqttQoS     订阅 qos
	 * @param listener    消息监听
	 * @return MqttClient
	 */
	public MqttClient subscribe(String clientId,
								MqttQoS mqttQoS,
								String topicFilter,
								IMqttClientMessageListener listener) {
		MqttClient client = getClientByClientId(clientId);
		return client.subscribe(topicFilter, mqttQoS, listener);
	}

	/**
	 * 订阅主题，指定 clientId
	 *
	 * @param clientId     clientId
	 * @param topicFilters 订阅主题数组
	 * @param mqttQoS      订阅 qos
	 * @param listener     消息监听
	 * @return MqttClient
	 */
	public MqttClient subscribe(String clientId,
								String[] topicFilters,
								MqttQoS mqttQoS,
								IMqttClientMessageListener listener) {
		MqttClient client = getClientByClientId(clientId);
		return client.subscribe(topicFilters, mqttQoS, listener);
	}

	/**
	 * 订阅主题，指定 clientId
	 *
	 * @param clientId         clientId
	 * @param subscriptionList 订阅主题集合
	 * @return MqttClient
	 */
	public MqttClient subscribe(String clientId, List<MqttClientSubscription> subscriptionList) {
		MqttClient client = getClientByClientId(clientId);
		return client.subscribe(subscriptionList);
	}

	/**
	 * 取消订阅
	 *
	 * @param clientId    clientId
	 * @param topicFilter 取消订阅的主题
	 * @return MqttClient
	 */
	public MqttClient unSubscribe(String clientId, String... topicFilter) {
		MqttClient client = getClientByClientId(clientId);
		return client.unSubscribe(topicFilter);
	}

	/**
	 * 取消订阅
	 *
	 * @param clientId     clientId
	 * @param topicFilters 取消订阅的主题集合
	 * @return MqttClient
	 */
	public MqttClient unSubscribe(String clientId, List<String> topicFilters) {
		MqttClient client = getClientByClientId(clientId);
		return client.unSubscribe(topicFilters);
	}

	/**
	 * 推送qos0消息
	 *
	 * @param clientId  String
	 * @param topic     topic
	 * @param payload   消息内容
	 * @return 是否发布成功
	 */
	public boolean publish(String clientId, String topic, byte[] payload) {
		MqttClient client = getClientByClientId(clientId);
		return client.publish(topic, payload, MqttQoS.AT_MOST_ONCE);
	}

	/**
	 * 推送消息，默认 retain == false
	 *
	 * @param clientId  String
	 * @param topic     topic
	 * @param payload   消息内容
	 * @param qos       MqttQoS
	 * @return 是否发布成功
	 */
	public boolean publish(String clientId, String topic, byte[] payload, MqttQoS qos) {
		MqttClient client = getClientByClientId(clientId);
		return client.publish(topic, payload, qos, false);
	}

	/**
	 * 推送消息
	 *
	 * @param clientId  String
	 * @param topic     topic
	 * @param payload   消息内容
	 * @param qos       MqttQoS
	 * @param retain    retain
	 * @return 是否发布成功
	 */
	public boolean publish(String clientId, String topic, byte[] payload, MqttQoS qos, boolean retain) {
		MqttClient client = getClientByClientId(clientId);
		return client.publish(topic, payload, qos, retain);
	}

	/**
	 * 重连，使用原有连接地址
	 *
	 * @param clientId clientId
	 */
	public void reconnect(String clientId) {
		MqttClient client = getClientByClientId(clientId);
		// A missing client id is silently ignored here instead of being dereferenced.
		if (client == null) {
			return;
		}
		client.reconnect();
	}

	/**
	 * 重连
	 *
	 * @param clientId clientId
	 * @param ip       ip
	 * @param port     port
	 * @return 重连是否成功
	 */
	public boolean reconnect(String clientId, String ip, int port) {
		MqttClient client = getClientByClientId(clientId);
		return client.reconnect(ip, port);
	}

	/**
	 * 关闭连接
	 *
	 * @param clientId clientId
	 * @return 是否成功断开
	 */
	public boolean disconnect(String clientId) {
		MqttClient client = getClientByClientId(clientId);
		return client.disconnect();
	}

	/**
	 * 获取原始的 t-io tioClient
	 *
	 * @param clientId clientId
	 * @return TioClient
	 */
	public TioClient getTioClient(String clientId) {
		MqttClient client = getClientByClientId(clientId);
		return client.getTioClient();
	}

	/**
	 * 客户端创建集合
	 *
	 * @return List-MqttClientCreator
	 */
	public List<MqttClientCreator> getClientCreatorList() {
		// Returns the list passed to the constructor, not a copy.
		return clientCreatorList;
	}

	/**
	 * 获取 tio client 配置
	 *
	 * @param clientId clientId
	 * @return TioClientConfig
	 */
	public TioClientConfig getClientTioConfig(String clientId) {
		MqttClient client = getClientByClientId(clientId);
		return client.getClientTioConfig();
	}

	/**
	 * 获取 tio 客户端连接上下文
	 *
	 * @param clientId clientId
	 * @return ClientChannelContext
	 */
	public ClientChannelContext getContext(String clientId) {
		MqttClient client = getClientByClientId(clientId);
		return client.getContext();
	}

	/**
	 * clientId 是否连接中
	 *
	 * @param clientId clientId
	 * @return boolean
	 */
	public boolean isConnected(String clientId) {
		MqttClient client = getClientByClientId(clientId);
		return client.isConnected();
	}

	/**
	 * clientId 是否断开连接中
	 *
	 * @param clientId clientId
	 * @return boolean
	 */
	public boolean isDisconnected(String clientId) {
		MqttClient client = getClientByClientId(clientId);
		return client.isDisconnected();
	}

	/**
	 * 获取指定客户端
	 *
	 * @param clientId clientId
	 * @return MqttClient
	 */
	public MqttClient getClientByClientId(String clientId) {
		// This is a linear scan in which the first matching client id wins. It returns null when
		// no client matches, including any call made before afterSingletonsInstantiated.
		return clientList.stream()
			.filter(c -> c.getClientCreator().getClientId().equals(clientId))
			.findFirst()
			.orElse(null);
	}

	/**
	 * 获取客户端
	 *
	 * @return List-MqttClient
	 */
	public List<MqttClient> getMqttClientList() {
		// Returns the internal list itself, not a copy.
		return clientList;
	}

	/**
	 * 添加客户端订阅消息，app start 初始化前
	 *
	 * @param topicFilters    订阅主题
	 * @param qos             订阅 qos
	 * @param messageListener 消息监听
	 */
	void addSubscriptionList(String[] topicFilters, MqttQoS qos, IMqttClientMessageListener messageListener) {
		// Every creator receives a copy of each subscription, so one annotated subscription
		// applies to all clients of this template.
		clientCreatorList.forEach((clientCreator) -> {
			List<MqttClientSubscription> tempSubscriptionList = tempSubscriptionListMap.get(clientCreator.getClientId());
			// A list is created the first time a client id is seen. Later calls append to that
			// same list.
			if (tempSubscriptionList == null) {
				tempSubscriptionList = new ArrayList<>();
				tempSubscriptionListMap.put(clientCreator.getClientId(), tempSubscriptionList);
			}
			// 替换 clientId 占位符
			for (String topicFilter : topicFilters) {
				// The client id placeholder is replaced per creator, so a single filter becomes a
				// distinct topic for each client.
				topicFilter = StringUtils.replace(topicFilter, CustomTopicVariables.CLIENT_ID.getPlaceholder(), clientCreator.getClientId());
				tempSubscriptionList.add(new MqttClientSubscription(qos, topicFilter, messageListener));
			}
		});
	}

	@Override
	public void afterSingletonsInstantiated() {
		// Runs once all singletons exist, so subscriptions queued through addSubscriptionList
		// beforehand are replayed here. Clients are set up and connected one at a time, in the
		// order of clientCreatorList.
		for (MqttClientCreator clientCreator : clientCreatorList) {
			clientCreator.connectListener(clientConnectListenerObjectProvider.getIfAvailable());
			// The two-argument constructor passes null for the customizer provider, so this check
			// is required.
			if (customizersObjectProvider != null) {
				// At most one customizer is applied to every creator. If none is registered,
				// getIfAvailable returns null and the creator is left as configured.
				MqttClientCustomizer mqttClientCustomizer = customizersObjectProvider.getIfAvailable();
				if (mqttClientCustomizer != null) {
					mqttClientCustomizer.customize(clientCreator);
				}
			}
			// The customizer runs before this, so a timeout it sets is kept. Only an unset timeout
			// falls back to 3.
			if (clientCreator.getTimeout() == null) {
				clientCreator.timeout(3);
			}
			// Blocks until connectSync returns. The client is added to clientList only after that,
			// so lookups by client id find it only from this point on.
			MqttClient client = clientCreator.connectSync();
			clientList.add(client);
			// 连接完成后，后触发 template 连接的订阅
			List<MqttClientSubscription> tempSubscriptionList = tempSubscriptionListMap.get(clientCreator.getClientId());
			if (tempSubscriptionList != null) {
				// Queued subscriptions are sent only once the client exists. Clearing the list
				// afterwards leaves an empty entry in the map, so a later pass subscribes nothing
				// twice.
				client.subscribe(tempSubscriptionList);
				tempSubscriptionList.clear();
			}
		}
	}

	@Override
	public void destroy() {
		// Stops every client connected in afterSingletonsInstantiated, in connection order.
		for (MqttClient client : clientList) {
			client.stop();
		}
	}

	/**
	 * Integer.MAX_VALUE is the lowest precedence, so this bean is ordered after all others.
	 */
	@Override
	public int getOrder() {
		// 应用监听最后执行
		return Ordered.LOWEST_PRECEDENCE;
	}
}
