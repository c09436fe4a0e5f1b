/*
 * Contract for registering client beans. RPCBeanFactoryPostProcessor calls isSupport, then calls
 * register, with the bean factory and registry, on every register that accepts the bean.
 */
package cn.valbetor.rpc.common;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;

public interface RPCClientBeanRegister {
    /**
     * @param rpcBean
     * @param beanFactory
     * @param registry
     */
    public void register(RPCClientBean rpcBean, ConfigurableListableBeanFactory beanFactory, BeanDefinitionRegistry registry);

    public boolean isSupport(RPCClientBean rpcBean);
}
