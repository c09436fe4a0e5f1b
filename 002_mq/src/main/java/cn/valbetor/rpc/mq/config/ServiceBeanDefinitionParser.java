/*
 * Turns a service XML element into an RPCServiceBean; the simple parser base copies the element's
 * attributes onto bean properties with the same names.
 */
package cn.valbetor.rpc.mq.config;

import cn.valbetor.rpc.common.RPCServiceBean;

import org.springframework.beans.factory.xml.AbstractSimpleBeanDefinitionParser;
import org.w3c.dom.Element;

/**
 * MQ服务端bean解析剖析器
 */
public class ServiceBeanDefinitionParser extends AbstractSimpleBeanDefinitionParser {

    @Override
    protected Class<RPCServiceBean> getBeanClass(Element element) {
        return RPCServiceBean.class;
    }
}
