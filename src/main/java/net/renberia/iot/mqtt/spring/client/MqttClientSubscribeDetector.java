/*
 * Spring post-processor that turns MqttClientSubscribe annotations into subscriptions on the
 * MqttClientTemplate named by clientTemplateBean. A class-level annotation registers the bean
 * itself as the listener, which requires it to implement IMqttClientMessageListener. A
 * method-level annotation registers a listener that calls that method reflectively with topic and
 * payload. Templates are fetched from the BeanFactory by name for each annotation.
 */
package net.renberia.iot.mqtt.spring.client;

import net.renberia.iot.mqtt.core.client.IMqttClientMessageListener;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ReflectionUtils;

/**
 * 读取 MqttClientSubscribe 注解，在连接前添加订阅
 *
 */
public class MqttClientSubscribeDetector implements BeanPostProcessor {
	private final BeanFactory beanFactory;

	public MqttClientSubscribeDetector(BeanFactory beanFactory) {
		this.beanFactory = beanFactory;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) {
		MqttClientSubscribe subscribe = AnnotationUtils.findAnnotation(bean.getClass(), MqttClientSubscribe.class);
		// A class annotation on a bean that is not a listener is skipped without notice.
		if (subscribe != null && bean instanceof IMqttClientMessageListener listener) {
			addSubscription(subscribe, listener);
		}
		// doWithMethods also walks superclass methods, so annotated inherited methods subscribe
		// too.
		ReflectionUtils.doWithMethods(bean.getClass(), method -> {
			MqttClientSubscribe methodSubscribe = AnnotationUtils.findAnnotation(method, MqttClientSubscribe.class);
			if (methodSubscribe != null) {
				ReflectionUtils.makeAccessible(method);
				// Topic and payload are passed by position, so the method must take a String and a
				// byte[].
				addSubscription(methodSubscribe, (topic, payload) -> ReflectionUtils.invokeMethod(method, bean, topic, payload));
			}
		});
		return bean;
	}

	private void addSubscription(MqttClientSubscribe subscribe, IMqttClientMessageListener listener) {
		beanFactory.getBean(subscribe.clientTemplateBean(), MqttClientTemplate.class)
			.addSubscriptionList(subscribe.value(), subscribe.qos(), listener);
	}
}
