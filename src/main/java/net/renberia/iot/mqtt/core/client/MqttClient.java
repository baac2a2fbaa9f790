/*
 * Runs one MQTT 3.1.1 client connection over t-io, turning socket events into the MQTT handshake
 * and acknowledgement flow. connect builds a per-client TioClientConfig whose handler frames bytes
 * through MqttMessage and passes every received packet to onMessage. The listener sends CONNECT
 * once the socket opens, and the caller then blocks on connAckLatch until CONNACK handling sets
 * connected. Subscriptions are kept so every accepted CONNACK, including after reconnect, re-sends
 * them. Incoming PUBLISH packets go to each matching subscription's listener.
 */
package net.renberia.iot.mqtt.core.client;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.renberia.iot.mqtt.codec.MqttMessage;
import net.renberia.iot.mqtt.codec.MqttQoS;

import org.tio.client.ClientChannelContext;
import org.tio.client.DefaultTioClientListener;
import org.tio.client.TioClient;
import org.tio.client.TioClientConfig;
import org.tio.client.intf.TioClientHandler;
import org.tio.core.ChannelContext;
import org.tio.core.Node;
import org.tio.core.Tio;
import org.tio.core.TioConfig;
import org.tio.core.intf.Packet;
import org.tio.utils.Threads;
import org.tio.utils.thread.pool.SynThreadPoolExecutor;

/**
 * Mqtt 3.1.1 客户端，基于 t-io
 *
 */
public class MqttClient {
	/** keep alive 秒数，与 t-io 心跳超时一致 */
	private static final int KEEP_ALIVE_SECS = 60;
	private final MqttClientCreator clientCreator;
	private final List<MqttClientSubscription> subscriptions = new CopyOnWriteArrayList<>();
	private final AtomicInteger packetIds = new AtomicInteger();
	/**
	 * Recreated before each connect or reconnect so every attempt waits for its own CONNACK. It is
	 * volatile because a t-io thread counts it down while the caller waits.
	 */
	private volatile CountDownLatch connAckLatch;
	private volatile boolean connected;
	/**
	 * Passed to the connect listener. It is false until the first reconnect call and stays true
	 * afterwards.
	 */
	private volatile boolean reconnected;
	private TioClientConfig clientTioConfig;
	private TioClient tioClient;
	/**
	 * The current connection. It is replaced on reconnect and also set in onAfterConnected before
	 * CONNECT is sent.
	 */
	private ClientChannelContext context;

	MqttClient(MqttClientCreator clientCreator) {
		this.clientCreator = clientCreator;
	}

	MqttClient connect() {
		TioClientHandler handler = new TioClientHandler() {
			@Override
			public Packet decode(ByteBuffer buffer, int limit, int position, int readableLength, ChannelContext context) {
				// A null result leaves the buffer position unchanged, so a partial packet is read
				// again when more bytes arrive.
				return MqttMessage.decode(buffer);
			}

			@Override
			public ByteBuffer encode(Packet packet, TioConfig tioConfig, ChannelContext context) {
				return ((MqttMessage) packet).encode();
			}

			@Override
			public void handler(Packet packet, ChannelContext context) {
				onMessage((MqttMessage) packet, context);
			}

			@Override
			public Packet heartbeatPacket(ChannelContext context) {
				// Keep-alive ping that t-io sends for heartbeats.
				return new MqttMessage(MqttMessage.PINGREQ, 0);
			}
		};
		DefaultTioClientListener listener = new DefaultTioClientListener() {
			@Override
			public void onAfterConnected(ChannelContext context, boolean isConnected, boolean isReconnect) {
				if (isConnected) {
					// Stored before CONNECT goes out, so CONNACK handling and onBeforeClose see
					// this connection as current.
					MqttClient.this.context = (ClientChannelContext) context;
					// 协议级别 4，clean session
					Tio.send(context, new MqttMessage(MqttMessage.CONNECT, 0).writeString("MQTT").write((byte) 4, (byte) 2)
						.writeShort(KEEP_ALIVE_SECS).writeString(clientCreator.getClientId()));
				}
			}

			@Override
			public void onBeforeClose(ChannelContext context, Throwable throwable, String remark, boolean isRemove) {
				// Only closing the current connection clears connected. An older context closed
				// during reconnect must not reset the new connection's flag.
				if (context == MqttClient.this.context) {
					connected = false;
				}
			}
		};
		String name = "mqtt-client-" + clientCreator.getClientId();
		int threads = Threads.CORE_POOL_SIZE;
		// 每个客户端自有线程池：TioClient.stop 会关闭它们
		clientTioConfig = new TioClientConfig(handler, listener, null,
			new SynThreadPoolExecutor(threads, threads, 60, new LinkedBlockingQueue<>(), Thread::new, name),
			(ThreadPoolExecutor) Executors.newFixedThreadPool(threads));
		// The name mqtt-client-<clientId> becomes the TioConfig name that connect listeners can
		// read.
		clientTioConfig.setName(name);
		clientTioConfig.setHeartbeatTimeout(KEEP_ALIVE_SECS * 1000L);
		Exception cause = null;
		try {
			// Created before connecting because the CONNACK can arrive on a t-io thread before
			// connect returns.
			connAckLatch = new CountDownLatch(1);
			tioClient = new TioClient(clientTioConfig);
			context = tioClient.connect(new Node(clientCreator.getIp(), clientCreator.getPort()), clientCreator.getTimeout());
			if (awaitConnAck()) {
				return this;
			}
		} catch (Exception e) {
			cause = e;
		}
		// Any failure (exception, timeout or refused CONNACK) tears the client down before the
		// exception is thrown.
		stop();
		throw new IllegalStateException("Mqtt client connect failed: " + name, cause);
	}

	private boolean awaitConnAck() throws InterruptedException {
		// True only if a CONNACK arrived within the timeout in seconds and carried return code 0.
		// A timeout returns false.
		return connAckLatch.await(clientCreator.getTimeout(), TimeUnit.SECONDS) && connected;
	}

	private void onMessage(MqttMessage message, ChannelContext context) {
		switch (message.getType()) {
			case MqttMessage.CONNACK -> {
				// Byte 1 of the CONNACK body is the return code, and 0 means accepted. The
				// session-present byte 0 is ignored.
				connected = message.getBody()[1] == 0;
				if (connected) {
					IMqttClientConnectListener connectListener = clientCreator.getConnectListener();
					if (connectListener != null) {
						connectListener.onConnected(context, reconnected);
					}
					// Re-sends every stored subscription, which restores them after a reconnect
					// with a clean session.
					sendSubscribe(context, subscriptions);
				}
				// Counted down even when refused, so the waiting caller wakes at once and sees
				// connected as false.
				connAckLatch.countDown();
			}
			case MqttMessage.PUBLISH -> {
				String topic = message.getTopic();
				byte[] payload = message.getPayload();
				// Every matching subscription is called, so overlapping filters deliver the same
				// message more than once. Listeners run before the acknowledgement is sent.
				subscriptions.stream().filter(s -> s.matches(topic)).forEach(s -> s.getListener().onMessage(topic, payload));
				MqttQoS qos = message.getQoS();
				if (qos != MqttQoS.AT_MOST_ONCE) {
					// QoS 1 is answered with PUBACK and QoS 2 with PUBREC, each echoing the
					// incoming packet id.
					sendAck(context, qos == MqttQoS.AT_LEAST_ONCE ? MqttMessage.PUBACK : MqttMessage.PUBREC, message.getPacketId());
				}
			}
			// Outgoing QoS 2 publishes get PUBREL after PUBREC, and incoming ones end with PUBCOMP
			// after PUBREL. Other types, such as PINGRESP, are ignored.
			case MqttMessage.PUBREC -> sendAck(context, MqttMessage.PUBREL, message.getPacketId());
			case MqttMessage.PUBREL -> sendAck(context, MqttMessage.PUBCOMP, message.getPacketId());
		}
	}

	private static void sendAck(ChannelContext context, int type, int packetId) {
		// MQTT requires flags 0b0010 on PUBREL. The other acknowledgements use 0.
		Tio.send(context, new MqttMessage(type, type == MqttMessage.PUBREL ? 2 : 0).writeShort(packetId));
	}

	private int nextPacketId() {
		// Maps the counter to 1..65535 while it stays non-negative: 0 gives 1, 65534 gives 65535,
		// and 65535 wraps back to 1.
		return packetIds.getAndIncrement() % 0xFFFF + 1;
	}

	private void sendSubscribe(ChannelContext context, List<MqttClientSubscription> subscriptionList) {
		if (!subscriptionList.isEmpty()) {
			// SUBSCRIBE requires fixed-header flags 2. All filters go in one packet, each followed
			// by its requested QoS byte.
			MqttMessage message = new MqttMessage(MqttMessage.SUBSCRIBE, 2).writeShort(nextPacketId());
			subscriptionList.forEach(s -> message.writeString(s.getTopicFilter()).write((byte) s.getMqttQoS().value()));
			Tio.send(context, message);
		}
	}

	public MqttClient subscribe(String topicFilter, MqttQoS mqttQoS, IMqttClientMessageListener listener) {
		return subscribe(new String[]{topicFilter}, mqttQoS, listener);
	}

	public MqttClient subscribe(String[] topicFilters, MqttQoS mqttQoS, IMqttClientMessageListener listener) {
		return subscribe(Arrays.stream(topicFilters).map(t -> new MqttClientSubscription(mqttQoS, t, listener)).toList());
	}

	/**
	 * 订阅，保留副本以便重连后再次订阅
	 */
	public MqttClient subscribe(List<MqttClientSubscription> subscriptionList) {
		// Copied so later changes to the caller's list do not alter what is stored and re-sent.
		List<MqttClientSubscription> copy = List.copyOf(subscriptionList);
		subscriptions.addAll(copy);
		// Only the new filters are sent now. The full list is re-sent on every CONNACK.
		sendSubscribe(context, copy);
		return this;
	}

	public MqttClient unSubscribe(String... topicFilters) {
		return unSubscribe(Arrays.asList(topicFilters));
	}

	public MqttClient unSubscribe(List<String> topicFilters) {
		// Local listeners are dropped first. UNSUBSCRIBE is sent whether or not any filter was
		// stored.
		subscriptions.removeIf(s -> topicFilters.contains(s.getTopicFilter()));
		MqttMessage message = new MqttMessage(MqttMessage.UNSUBSCRIBE, 2).writeShort(nextPacketId());
		topicFilters.forEach(message::writeString);
		Tio.send(context, message);
		return this;
	}

	public boolean publish(String topic, byte[] payload, MqttQoS qos) {
		return publish(topic, payload, qos, false);
	}

	public boolean publish(String topic, byte[] payload, MqttQoS qos, boolean retain) {
		// QoS goes in flag bits 1-2 and retain in bit 0, so QoS 1 with retain gives flags 3.
		MqttMessage message = new MqttMessage(MqttMessage.PUBLISH, qos.value() << 1 | (retain ? 1 : 0)).writeString(topic);
		if (qos != MqttQoS.AT_MOST_ONCE) {
			message.writeShort(nextPacketId());
		}
		// Returns the result of Tio.send. No PUBACK or PUBREC is awaited.
		return Tio.send(context, message.write(payload));
	}

	public boolean reconnect() {
		// Reuses the host and port of the current connection's server node.
		return reconnect(context.getServerNode().getIp(), context.getServerNode().getPort());
	}

	/**
	 * 新建 t-io 连接：复用旧连接会被旧 socket 迟到的读失败关闭
	 */
	public boolean reconnect(String ip, int port) {
		try {
			// Polls every 10 ms until t-io finishes closing the old context, so its close handling
			// runs before context is replaced.
			Tio.close(context, "reconnect");
			while (context.isWaitingClose) {
				Thread.sleep(10);
			}
			connAckLatch = new CountDownLatch(1);
			// Set before connecting so the connect listener reports this CONNACK as a reconnect.
			reconnected = true;
			context = tioClient.connect(new Node(ip, port), clientCreator.getTimeout());
			return awaitConnAck();
		} catch (Exception e) {
			// Any exception, including an interrupted wait, yields false.
			return false;
		}
	}

	public boolean disconnect() {
		// bSend is the blocking send, so DISCONNECT is written before the socket is closed.
		boolean sent = Tio.bSend(context, new MqttMessage(MqttMessage.DISCONNECT, 0));
		// Cleared right away, so callers see the client as disconnected even though onBeforeClose
		// runs later.
		connected = false;
		Tio.close(context, "disconnect");
		return sent;
	}

	public void stop() {
		// DISCONNECT goes out only to a live session.
		if (connected) {
			disconnect();
		}
		tioClient.stop();
	}

	public TioClient getTioClient() {
		return tioClient;
	}

	public TioClientConfig getClientTioConfig() {
		return clientTioConfig;
	}

	public ClientChannelContext getContext() {
		return context;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isDisconnected() {
		return !connected;
	}

	public MqttClientCreator getClientCreator() {
		return clientCreator;
	}
}
