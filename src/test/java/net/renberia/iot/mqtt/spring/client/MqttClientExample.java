/*
 * Runnable demo that wires one MqttClientTemplate, the annotation detector and itself into a
 * Spring context. It publishes each command-line argument to example/example/<index> and waits up
 * to five seconds for the messages to come back through the annotated onMessage.
 */
package net.renberia.iot.mqtt.spring.client;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.renberia.iot.mqtt.core.client.IMqttClientConnectListener;
import net.renberia.iot.mqtt.core.client.MqttClientCreator;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例：连接本机 broker，按注解订阅，发布各参数并打印收到的消息
 *
 */
public class MqttClientExample {
	static CountDownLatch received;

	/**
	 * With client id example, this filter covers the topics main publishes to.
	 */
	@MqttClientSubscribe("example/${clientId}/+")
	public void onMessage(String topic, byte[] payload) {
		System.out.println("received " + topic + ": " + new String(payload));
		received.countDown();
	}

	public static void main(String[] args) throws Exception {
		MqttClientCreator creator = new MqttClientCreator().clientId("example")
			.ip(System.getProperty("mqtt.ip", "localhost")).port(Integer.getInteger("mqtt.port", 1883));
		// One count per argument. With no arguments the wait returns at once.
		received = new CountDownLatch(args.length);
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
			context.registerBean(MqttClientTemplate.DEFAULT_CLIENT_TEMPLATE_BEAN, MqttClientTemplate.class,
				() -> new MqttClientTemplate(List.of(creator), context.getBeanProvider(IMqttClientConnectListener.class)));
			context.registerBean(MqttClientSubscribeDetector.class);
			context.registerBean(MqttClientExample.class);
			context.refresh();
			for (int i = 0; i < args.length; i++) {
				// The first argument selects the sending client by its id.
				context.getBean(MqttClientTemplate.class).publish("example", "example/example/" + i, args[i].getBytes());
			}
			// The await result is ignored, so missing messages only shorten the output.
			received.await(5, TimeUnit.SECONDS);
		}
		// t-io 心跳线程不随 stop 退出
		System.exit(0);
	}
}
