package net.renberia.iot.mqtt.spring.client;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.renberia.iot.mqtt.codec.MqttQoS;

/**
 * 客户端订阅注解方式
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface MqttClientSubscribe {

	/**
	 * Topic Filters, not null
	 *
	 * @return topic filters
	 */
	String[] value();

	/**
	 * Qos Level
	 *
	 * @return qos
	 */
	MqttQoS qos() default MqttQoS.AT_MOST_ONCE;

	/**
	 * MqttClientTemplate 注入的 Bean 名
	 *
	 * @return MqttClientTemplate Beans
	 */
	String clientTemplateBean() default MqttClientTemplate.DEFAULT_CLIENT_TEMPLATE_BEAN;

}
