package net.renberia.iot.mqtt.spring.client;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import net.renberia.iot.mqtt.codec.MqttQoS;
import net.renberia.iot.mqtt.core.client.IMqttClientConnectListener;
import net.renberia.iot.mqtt.core.client.IMqttClientMessageListener;
import net.renberia.iot.mqtt.core.client.MqttClient;
import net.renberia.iot.mqtt.core.client.MqttClientCreator;
import net.renberia.iot.mqtt.core.client.MqttClientSubscription;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;

class MqttClientTemplateTest {
	static final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
	static final IMqttClientMessageListener LISTENER = (topic, payload) -> messages.add(topic + "=" + new String(payload));
	static final List<String> connections = new Vector<>();
	static Server broker;
	static int port;
	static AnnotationConfigApplicationContext context;
	static MqttClientTemplate template;

	static class Config {
		@Bean
		MqttClientCreator c1() {
			return new MqttClientCreator().port(port).clientId("c1");
		}

		@Bean
		MqttClientCreator c2() {
			return new MqttClientCreator().port(port).clientId("c2");
		}

		@Bean
		MqttClientCustomizer customizer() {
			return creator -> creator.timeout(creator.getClientId().equals("c2") ? 5 : 3);
		}

		@Bean
		IMqttClientConnectListener connectListener() {
			return (ctx, isReconnect) -> connections.add(ctx.getTioConfig().getName() + ":" + isReconnect);
		}

		@Bean
		MqttClientTemplate mqttClientTemplate(List<MqttClientCreator> creators, ObjectProvider<IMqttClientConnectListener> connectListener,
											  ObjectProvider<MqttClientCustomizer> customizer) {
			MqttClientTemplate template = new MqttClientTemplate(creators, connectListener, customizer);
			template.addSubscriptionList(new String[]{"queued/${clientId}"}, MqttQoS.AT_LEAST_ONCE, LISTENER);
			return template;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Properties properties = new Properties();
		properties.setProperty("host", "127.0.0.1");
		properties.setProperty("port", String.valueOf(port));
		properties.setProperty("persistence_enabled", "false");
		properties.setProperty("telemetry_enabled", "false");
properties.setProperty("immediate_buffer_flush", "true");
		broker = new Server();
		broker.startServer(new MemoryConfig(properties));
		context = new AnnotationConfigApplicationContext(Config.class);
		template = context.getBean(MqttClientTemplate.class);
	}

	@AfterAll
	static void stop() {
		context.close();
		broker.stopServer();
	}

	static String next() throws InterruptedException {
		return messages.poll(5, TimeUnit.SECONDS);
	}

	static void publish(String topic, String payload) {
		assertTrue(template.publish("c1", topic, payload.getBytes()));
	}

	@Test
	void connectsEveryCreatorAtStart() throws Exception {
		assertTrue(template.isConnected("c1") && template.isConnected("c2"));
		assertEquals(3, template.getClientByClientId("c1").getClientCreator().getTimeout());
		assertTrue(connections.containsAll(List.of("mqtt-client-c1:false", "mqtt-client-c2:false")));
		publish("queued/c2", "q");
		assertEquals("queued/c2=q", next());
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
		template.subscribe("c1", new ArrayList<>(List.of(new MqttClientSubscription(MqttQoS.EXACTLY_ONCE, "s/5", LISTENER))));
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
		assertEquals("u/c=3", next());
	}

	@Test
	void publishesWithQosAndRetain() throws Exception {
		template.subQos2("c1", "p/q", LISTENER);
		// 超过 broker 的 inflight 窗口：QoS 2 握手未完成则消息停滞
		for (int i = 0; i < 12; i++) {
			assertTrue(template.publish("c1", "p/q", ("" + i).getBytes(), MqttQoS.EXACTLY_ONCE));
			assertEquals("p/q=" + i, next());
		}
		String big = "x".repeat(300);
		assertTrue(template.publish("c1", "p/q", big.getBytes(), MqttQoS.AT_LEAST_ONCE));
		assertEquals("p/q=" + big, next());
		template.publish("c1", "p/r", "kept".getBytes(), MqttQoS.AT_LEAST_ONCE, true);
		Thread.sleep(300);
		template.subQos1("c1", "p/r", LISTENER);
		assertEquals("p/r=kept", next());
		template.unSubscribe("c1", "p/r");
	}

	@Test
	void reconnectsAndSubscribesAgain() throws Exception {
		template.subQos1("c1", "rc", LISTENER);
		template.reconnect("c1");
		publish("rc", "1");
		assertEquals("rc=1", next());
		assertTrue(template.reconnect("c1", "localhost", port));
		publish("rc", "2");
		assertEquals("rc=2", next());
		template.reconnect("nobody");
	}

	@Test
	void connectListenerIsToldOfReconnection() {
		assertTrue(template.getClientByClientId("c2").reconnect());
		assertEquals("mqtt-client-c2:true", connections.get(connections.size() - 1));
	}

	@Test
	void disconnectAndState() {
		assertFalse(template.isDisconnected("c2"));
		assertTrue(template.disconnect("c2"));
		assertFalse(template.isConnected("c2"));
		assertTrue(template.isDisconnected("c2"));
		template.reconnect("c2");
		assertTrue(template.isConnected("c2"));
	}

	@Test
	void givesLiveTioObjects() {
		assertSame(template.getClientTioConfig("c1"), template.getTioClient("c1").getTioClientConfig());
		assertSame(template.getClientTioConfig("c1"), template.getContext("c1").getTioConfig());
		assertFalse(template.getContext("c1").isClosed);
	}

	@Test
	void looksUpClients() {
		assertEquals("c2", template.getClientByClientId("c2").getClientCreator().getClientId());
		assertNull(template.getClientByClientId("nobody"));
		assertEquals(2, template.getMqttClientList().size());
		assertEquals(2, template.getClientCreatorList().size());
	}

	@Test
	void closingTheContextStopsEveryClient() {
		AnnotationConfigApplicationContext other = new AnnotationConfigApplicationContext();
		other.registerBean(MqttClientTemplate.class, () -> new MqttClientTemplate(List.of(new MqttClientCreator().port(port).clientId("c3")), other.getBeanProvider(IMqttClientConnectListener.class)));
		other.refresh();
		MqttClient client = other.getBean(MqttClientTemplate.class).getClientByClientId("c3");
		assertTrue(client.isConnected());
		other.close();
		assertTrue(client.isDisconnected());
		assertTrue(client.getClientTioConfig().isStopped());
	}

	@Test
	void topicFiltersMatchAsMqttSays() {
		// 每项：filter topic 是否匹配
		for (String c : List.of("a/+/c a/b/c true", "a/# a true", "+/+ /b true", "a/+ a/b/c false", "a/b/c a/b false", "+ a/ false", "# $SYS/x false")) {
			String[] p = c.split(" ");
			assertEquals(Boolean.parseBoolean(p[2]), new MqttClientSubscription(MqttQoS.AT_MOST_ONCE, p[0], LISTENER).matches(p[1]), c);
		}
	}
}
