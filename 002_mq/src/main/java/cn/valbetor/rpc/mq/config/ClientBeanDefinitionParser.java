/*
 * Maps each parsed XML element to an RPCClientBean definition, and the simple parser copies the
 * element's attributes onto that bean's properties.
 */
package cn.valbetor.rpc.mq.config;

import cn.valbetor.rpc.common.RPCClientBean;

import org.springframework.beans.factory.xml.AbstractSimpleBeanDefinitionParser;
import org.w3c.dom.Element;

/**
 * MQ客户端bean解析剖析器
 */
public class ClientBeanDefinitionParser extends AbstractSimpleBeanDefinitionParser {

    @Override
    protected Class<RPCClientBean> getBeanClass(Element element) {
        return RPCClientBean.class;
    }
}
