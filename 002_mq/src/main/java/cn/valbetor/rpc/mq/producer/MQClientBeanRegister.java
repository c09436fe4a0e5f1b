/*
 * Registers, for each MQ client definition, a bean definition for an MQClientProxyBean that sends
 * the interface's calls over AMQP, and indexes every interface method for later lookup. register
 * picks the exchange from the call mode and maps the logical service name through the resolver.
 * That mapped name becomes the proxy's routing key and the prefix of each method key. The returned
 * bean id links the index entries to the proxy, so the proxy is registered before the methods are
 * accumulated.
 */
package cn.valbetor.rpc.mq.producer;

import cn.valbetor.rpc.common.RPCClientBean;
import cn.valbetor.rpc.common.RPCClientBeanRegister;
import cn.valbetor.rpc.common.RPCMethodAccumulator;
import cn.valbetor.rpc.common.RPCMethodInvocation;
import cn.valbetor.rpc.common.RPCMode;
import cn.valbetor.rpc.common.RPCProtocol;
import cn.valbetor.rpc.mq.config.MQBeanRegister;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * <p>
 * Title:RPC-MQ客户端服务初始化注册
 * </p>
 * 
 */
@Component
public class MQClientBeanRegister extends MQBeanRegister implements RPCClientBeanRegister {

	/**
	 * log
	 */
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * 注册RPC-MQ客户端代理
	 * 
	 * @param bean
	 * @param beanFactory
	 * @param registry
	 */
	@Override
	public void register(RPCClientBean bean, ConfigurableListableBeanFactory beanFactory,
	        BeanDefinitionRegistry registry) {

		// Runs the base class setup with this factory and registry before any lookup or
		// registration below.
		super.init(beanFactory, registry);
		logger.debug("生成MQ队列客户端：" + bean.getServiceInterface().getCanonicalName());

		/// 默认使用直连交换机，广播模式使用服务名称作为交换机
		String exchangeName = DEFAULT_DIRECT_EXCHANGE_NAME;
		/// 外部依赖的服务名称进行映射
		String beanUniqueName = destinationResolver.getServiceNameByKey(bean.getUniqueName());
		logger.debug("当前使用的服务名称："+beanUniqueName);

		// Broadcast calls publish to an exchange named after the mapped service. Every other mode
		// uses the default direct exchange, with the service name as routing key.
		if (RPCMode.BROADCAST.equals(bean.getMode())) {
			exchangeName = beanUniqueName;
		}

		// Stored on the client bean so the transmission channel can read the exchange when
		// sending.
		bean.put("exchangeName", exchangeName);

		// 注册客户端代理类
		String beanId = this.registerClientProxyBean(bean, "ampqTemplate", exchangeName,
				beanUniqueName);

		// 获取接口下各个方法参数个数，按照 ‘逻辑服务名称’|‘方法名’|‘参数个数’ 生成缓存
		this.rpcMethodAccumulate(beanId, bean);
	}

	/**
	 * 登记接口下各方法的客户端调用信息
	 * 
	 * @param beanId
	 * @param bean
	 */
	private void rpcMethodAccumulate(String beanId, RPCClientBean bean) {
		for (Method method : bean.getServiceInterface().getMethods()) {

			RPCMethodInvocation methodInvocation = new RPCMethodInvocation(beanId, method, bean);
			methodInvocation.setProxy(true);
			String url = destinationResolver.getServiceNameByKey(bean.getUniqueName());
			// The key format is 'service|method|argument count'. For example, service 'order' with
			// method query(String, int) gives 'order|query|2'. Overloads with the same argument
			// count produce the same key.
			url = url + "|" + method.getName() + "|" + method.getParameterTypes().length;

			RPCMethodAccumulator.getInstance().accumulate(url, methodInvocation);

			logger.trace("注册MQ客户端调用,访问地址为:{},服务由{}[远端服务代理]的{}这个方法提供,该方法有{}个参数.", url, beanId, method.getName(),
					method.getParameterTypes().length);
		}
	}

	/**
	 * 判断是否支持该协议
	 * 
	 * @param bean
	 * @return
	 */
	@Override
	public boolean isSupport(RPCClientBean bean) {
		// Accepts only a bean of exactly RPCClientBean, not a subclass, that uses the MQ protocol.
		if (!bean.getClass().equals(RPCClientBean.class) || !bean.getProtocol().equals(RPCProtocol.MQ)) {
			return false;
		}

		return true;
	}

	/**
	 * 注册客户端代理类
	 * 
	 * @param bean
	 * @param template
	 * @param exchange
	 * @param routingKey
	 * @return 返回生成的beanId
	 */
	protected String registerClientProxyBean(RPCClientBean bean, String template, String exchange,
	        String routingKey) {

		BeanDefinitionBuilder amqpProxyBeanBuilder = BeanDefinitionBuilder
		        .genericBeanDefinition(MQClientProxyBean.class);
		logger.trace("生成RPC通讯客户端代理类：" + bean.getServiceInterface().getCanonicalName());
		amqpProxyBeanBuilder.addPropertyValue("serviceInterface",
		        new TypedStringValue(bean.getServiceInterface().getCanonicalName()));
		// The 'ampqTemplate' and 'mqTransmissionChannel' references are resolved by name when the
		// proxy is created, so beans with those names must exist in this factory.
		amqpProxyBeanBuilder.addPropertyValue("amqpTemplate", new RuntimeBeanReference(template));
		amqpProxyBeanBuilder.addPropertyValue("exchangeName", new TypedStringValue(exchange));
		amqpProxyBeanBuilder.addPropertyValue("routingKey", new TypedStringValue(routingKey));
		// The client bean is handed to the proxy as its rpcClientBean property.
		amqpProxyBeanBuilder.addPropertyValue("rpcClientBean", bean);
		amqpProxyBeanBuilder.addPropertyValue("transmissionChannel",
		        new RuntimeBeanReference("mqTransmissionChannel"));

		BeanDefinition amqpProxyBeanDefinition = amqpProxyBeanBuilder.getBeanDefinition();
		String beanId = bean.getServiceName();
		// Uses the service name as the bean id when it has text; otherwise Spring generates a name
		// from the definition.
		if (!StringUtils.hasText(beanId)) {
			beanId = BeanDefinitionReaderUtils.generateBeanName(amqpProxyBeanDefinition, this.beanRegistry);
		}

		BeanDefinitionReaderUtils.registerBeanDefinition(
		        new BeanDefinitionHolder(amqpProxyBeanDefinition, beanId), this.beanRegistry);

		return beanId;
	}

}
