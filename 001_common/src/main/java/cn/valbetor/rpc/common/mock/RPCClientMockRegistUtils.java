/*
 * Registers, for one RPC client bean, a bean definition of the mock factory RPCClientProxyMock
 * that carries that bean's service interface, so the container builds a logging proxy for the
 * interface.
 */
package cn.valbetor.rpc.common.mock;

import cn.valbetor.rpc.common.RPCClientBean;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;

public class RPCClientMockRegistUtils {

	public static void register(RPCClientBean bean,
			ConfigurableListableBeanFactory beanFactory,
			BeanDefinitionRegistry registry) {
		BeanDefinitionBuilder mockProxyBeanBuilder = BeanDefinitionBuilder.genericBeanDefinition(RPCClientProxyMock.class);
		mockProxyBeanBuilder.addPropertyValue("serviceInterface", bean.getServiceInterface());
		BeanDefinition mockProxyBeanDefinition = mockProxyBeanBuilder.getBeanDefinition();
		// The generated name comes from the definition's class name plus a counter, so each call
		// registers a separate definition rather than overwriting an earlier one.
		String beanId = BeanDefinitionReaderUtils.generateBeanName(mockProxyBeanDefinition, registry);
		BeanDefinitionReaderUtils.registerBeanDefinition(
				new BeanDefinitionHolder(mockProxyBeanDefinition, beanId), registry);
	}
}
