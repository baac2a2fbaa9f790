/*
 * Integration tests that start an in-memory Moquette broker on a free port and build a Spring
 * context with two templates and annotation subscribers. They exercise connecting, subscribing,
 * publishing, reconnecting and client lookup against that broker. Every delivered message lands in
 * the shared messages queue as topic=payload, and next polls it with a five-second limit, so each
 * test publishes and then expects exact strings in order. The broker, clients and connection
 * record are shared by all tests.
 */
package net.renberia.iot.mqtt.spring.client;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import net.renberia.iot.mqtt.codec.MqttQoS;
import net.renberia.iot.mqtt.core.client.IMqttClientConnectListener;
import net.renberia.iot.mqtt.core.client.IMqttClientMessageListener;
import net.renberia.iot.mqtt.core.client.MqttClientCreator;
import net.renberia.iot.mqtt.core.client.MqttClientSubscription;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;

class MqttClientTemplateTest {
	/**
	 * Fed by ClassSubscriber, which LISTENER also is. A message left unread by one test would
	 * shift the next test's results.
	 */
	static final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
	static final IMqttClientMessageListener LISTENER = new ClassSubscriber();
	/**
	 * A Vector because the connect listener appends from t-io threads.
	 */
	static final List<String> connections = new Vector<>();
	static Server broker;
	static int port;
	static AnnotationConfigApplicationContext context;
	static MqttClientTemplate template;
	static MqttClientTemplate other;

	static class Config {
		@Bean
		MqttClientCreator c1() {
			// No timeout is set here. The customizer bean sets it to 5 for this template's
			// creators.
			return new MqttClientCreator().port(port).clientId("c1");
		}

		@Bean
		MqttClientCreator c2() {
			return new MqttClientCreator().port(port).clientId("c2");
		}

		@Bean
		MqttClientCustomizer customizer() {
			return creator -> creator.timeout(5);
		}

		@Bean
		IMqttClientConnectListener connectListener() {
			// Records entries such as mqtt-client-c1:false, made of the per-client t-io config
			// name and the reconnect flag.
			return (ctx, isReconnect) -> {
				connections.add(ctx.getTioConfig().getName() + ":" + isReconnect);
				// Moquette 0.17 在 CONNACK 发出后才接受后续报文
				LockSupport.parkNanos(100_000_000);
			};
		}

		@Bean
		MqttClientTemplate mqttClientTemplate(List<MqttClientCreator> creators, ObjectProvider<IMqttClientConnectListener> connectListener,
											  ObjectProvider<MqttClientCustomizer> customizer) {
			return new MqttClientTemplate(creators, connectListener, customizer);
		}

		@Bean
		MqttClientTemplate otherTemplate(ObjectProvider<IMqttClientConnectListener> connectListener) {
			// Built without a customizer. connectsEveryCreatorAtStart expects c3's timeout to end
			// up as 3.
			return new MqttClientTemplate(List.of(new MqttClientCreator().port(port).clientId("c3")), connectListener);
		}
	}

	static class MethodSubscriber {
		/**
		 * The test expects c2 to receive on queued/c2, so the placeholder is filled in for each
		 * client of the default template.
		 */
		@MqttClientSubscribe(value = "queued/${clientId}", qos = MqttQoS.AT_LEAST_ONCE)
		public void onMessage(String topic, byte[] payload) {
			LISTENER.onMessage(topic, payload);
		}
	}

	/**
	 * Class-level form bound to otherTemplate, so only c3 subscribes to other/c3.
	 */
	@MqttClientSubscribe(value = "other/${clientId}", clientTemplateBean = "otherTemplate")
	static class ClassSubscriber implements IMqttClientMessageListener {
		@Override
		public void onMessage(String topic, byte[] payload) {
			messages.add(topic + "=" + new String(payload));
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// Binds port 0 to find a free port, then closes the socket so the broker can take the
		// port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Properties properties = new Properties();
		properties.setProperty("host", "127.0.0.1");
		properties.setProperty("port", String.valueOf(port));
		properties.setProperty("persistence_enabled", "false");
		properties.setProperty("telemetry_enabled", "false");
		broker = new Server();
		broker.startServer(new MemoryConfig(properties));
		context = new AnnotationConfigApplicationContext(Config.class, MqttClientSubscribeDetector.class, MethodSubscriber.class, ClassSubscriber.class);
		template = context.getBean("mqttClientTemplate", MqttClientTemplate.class);
		other = context.getBean("otherTemplate", MqttClientTemplate.class);
	}

	@AfterAll
	static void closingTheContextStopsEveryClient() {
		context.close();
		broker.stopServer();
		assertTrue(template.getMqttClientList().stream().allMatch(c -> c.isDisconnected() && c.getClientTioConfig().isStopped()));
	}

	static String next() throws InterruptedException {
		// Returns null after five seconds, which makes the following assertEquals fail instead of
		// hanging.
		return messages.poll(5, TimeUnit.SECONDS);
	}

	static void publish(String topic, String payload) {
		// All test publishes go through c1. Which client receives depends on its subscriptions.
		assertTrue(template.publish("c1", topic, payload.getBytes()));
	}

	@Test
	void connectsEveryCreatorAtStart() {
		assertTrue(template.isConnected("c1") && template.isConnected("c2"));
		// otherTemplate has no customizer, yet c3's timeout is expected to be 3.
		assertEquals(3, other.getClientByClientId("c3").getClientCreator().getTimeout());
		// containsAll is used because reconnect tests add further entries.
		assertTrue(connections.containsAll(List.of("mqtt-client-c1:false", "mqtt-client-c2:false")));
	}

	@Test
	void subscribesByAnnotationBeforeConnecting() throws Exception {
		// Published by c1 but received through c2's annotated queued/c2 subscription.
		publish("queued/c2", "1");
		assertEquals("queued/c2=1", next());
		assertTrue(other.publish("c3", "other/c3", "2".getBytes()));
		assertEquals("other/c3=2", next());
	}

	@Test
	void customizerTimeoutIsKept() {
		assertEquals(5, template.getClientByClientId("c2").getClientCreator().getTimeout());
	}

	@Test
	void subscribesInCode() throws Exception {
		template.subQos0("c1", "s/0", LISTENER);
		template.subQos1("c1", "s/1", LISTENER);
		template.subQos2("c1", "s/2", LISTENER);
		template.subscribe("c1", MqttQoS.AT_LEAST_ONCE, "s/+/3", LISTENER);
		template.subscribe("c1", new String[]{"s/4/#"}, MqttQoS.AT_MOST_ONCE, LISTENER);
		template.subscribe("c1", List.of(new MqttClientSubscription(MqttQoS.EXACTLY_ONCE, "s/5", LISTENER)));
		// Each topic hits one filter: + matches x in s/+/3 and # matches a/b in s/4/#.
		for (String topic : List.of("s/0", "s/1", "s/2", "s/x/3", "s/4/a/b", "s/5")) {
			publish(topic, "m");
			assertEquals(topic + "=m", next());
		}
	}

	@Test
	void unSubscribedListenersGetNothing() throws Exception {
		template.subscribe("c1", new String[]{"u/a", "u/b", "u/c"}, MqttQoS.AT_MOST_ONCE, LISTENER);
		template.unSubscribe("c1", "u/a");
		template.unSubscribe("c1", List.of("u/b"));
		publish("u/a", "1");
		publish("u/b", "2");
		publish("u/c", "3");
		// u/a and u/b are published first, so any delivery to a removed filter would make this
		// assertion fail.
		assertEquals("u/c=3", next());
	}

	@Test
	void publishesWithQosAndRetain() throws Exception {
		template.subQos2("c1", "p/q", LISTENER);
		// 超过 broker 的 inflight 窗口：QoS 2 握手未完成则消息停滞
		for (int i = 0; i < 12; i++) {
			// Each round waits for delivery, so a stalled QoS 2 handshake shows up as null from
			// next.
			assertTrue(template.publish("c1", "p/q", ("" + i).getBytes(), MqttQoS.EXACTLY_ONCE));
			assertEquals("p/q=" + i, next());
		}
		// A 300-byte payload needs a two-byte remaining length, which exercises the multi-byte
		// encoding.
		String big = "x".repeat(300);
		assertTrue(template.publish("c1", "p/q", big.getBytes(), MqttQoS.AT_LEAST_ONCE));
		assertEquals("p/q=" + big, next());
		// The sleep gives the broker time to store the retained message before the subscription is
		// made.
		template.publish("c1", "p/r", "kept".getBytes(), MqttQoS.AT_LEAST_ONCE, true);
		Thread.sleep(300);
		template.subQos1("c1", "p/r", LISTENER);
		// Delivered only because the broker kept the retained message.
		assertEquals("p/r=kept", next());
		// Removes the listener so p/r no longer reaches the shared queue.
		template.unSubscribe("c1", "p/r");
	}

	@Test
	void reconnectsAndSubscribesAgain() throws Exception {
		template.subQos1("c1", "rc", LISTENER);
		// The result is not asserted. The delivery that follows shows the rc subscription was
		// restored.
		template.reconnect("c1");
		publish("rc", "1");
		assertEquals("rc=1", next());
		assertTrue(template.reconnect("c1", "localhost", port));
		publish("rc", "2");
		assertEquals("rc=2", next());
		// An unknown client id must not throw.
		template.reconnect("nobody");
	}

	@Test
	void connectListenerIsToldOfReconnection() {
		assertTrue(template.getClientByClientId("c2").reconnect());
		// The last entry belongs to this reconnect's CONNACK.
		assertEquals("mqtt-client-c2:true", connections.get(connections.size() - 1));
	}

	@Test
	void disconnectAndState() {
		assertFalse(template.isDisconnected("c2"));
		// disconnect reports whether DISCONNECT was sent, and the state must change at once.
		assertTrue(template.disconnect("c2"));
		assertFalse(template.isConnected("c2"));
		assertTrue(template.isDisconnected("c2"));
		// Restores c2 for the other tests that share it.
		template.reconnect("c2");
		assertTrue(template.isConnected("c2"));
	}

	@Test
	void givesLiveTioObjects() {
		// The getters return the same objects t-io is using.
		assertSame(template.getClientTioConfig("c1"), template.getTioClient("c1").getTioClientConfig());
		assertSame(template.getClientTioConfig("c1"), template.getContext("c1").getTioConfig());
		assertFalse(template.getContext("c1").isClosed);
	}

	@Test
	void looksUpClients() {
		assertEquals("c2", template.getClientByClientId("c2").getClientCreator().getClientId());
		assertNull(template.getClientByClientId("nobody"));
		// Only c1 and c2 count, because c3 belongs to otherTemplate.
		assertEquals(2, template.getMqttClientList().size());
		assertEquals(2, template.getClientCreatorList().size());
	}

	@Test
	void topicFiltersMatchAsMqttSays() {
		// Each case is filter, topic, expected. "+/+" matches "/b" because an empty first level
		// counts, "+" fails on "a/" because it has two levels, and # skips $SYS topics.
		for (String c : List.of("a/+/c a/b/c true", "a/# a true", "+/+ /b true", "a/+ a/b/c false", "a/b/c a/b false", "+ a/ false", "# $SYS/x false")) {
			String[] p = c.split(" ");
			assertEquals(Boolean.parseBoolean(p[2]), new MqttClientSubscription(MqttQoS.AT_MOST_ONCE, p[0], LISTENER).matches(p[1]), c);
		}
	}
}
