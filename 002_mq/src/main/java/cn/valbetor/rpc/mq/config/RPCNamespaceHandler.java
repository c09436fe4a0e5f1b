/*
 * Binds the "client" and "service" elements of the custom XML namespace to their bean definition
 * parsers when Spring initializes the handler.
 */
package cn.valbetor.rpc.mq.config;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * 远程调用的自定义命名空间，用于兼容spring的配置
 *
 */
public class RPCNamespaceHandler extends NamespaceHandlerSupport {

    @Override
    public void init() {
        registerBeanDefinitionParser("client", new ClientBeanDefinitionParser());
        registerBeanDefinitionParser("service", new ServiceBeanDefinitionParser());
    }
}
