/*
 * Contract for registering service beans. The post-processor uses only the first register whose
 * isSupport accepts a bean, and it calls finished once after all services are registered.
 */
package cn.valbetor.rpc.common;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;

public interface RPCServiceBeanRegister {
    /**
     * 注册服务接口
     *
     * @param rpcBean
     * @param beanFactory
     * @param registry
     */
    public void register(RPCServiceBean rpcBean, ConfigurableListableBeanFactory beanFactory, BeanDefinitionRegistry registry);

    public boolean isSupport(RPCServiceBean rpcBean);

    public void finished();
}
