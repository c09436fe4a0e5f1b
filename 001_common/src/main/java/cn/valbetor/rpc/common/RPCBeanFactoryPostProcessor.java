/*
 * Registers RPC service and client beans with Spring while the bean factory is being
 * post-processed, by matching each bean to a register bean that supports it. Spring calls
 * postProcessBeanDefinitionRegistry first, which stores the registry that postProcessBeanFactory
 * later passes to every register call. Service beans are handled first: a protocol override from
 * the namingMap properties is applied, LOCAL beans are skipped, and the first supporting
 * RPCServiceBeanRegister registers each one; finished is then called once on each register that
 * was used. Client beans take a similar path, except that a mock flag can divert them and every
 * supporting client register is used, not just the first. A bean that no register supports aborts
 * startup with an exception.
 */
package cn.valbetor.rpc.common;

import cn.valbetor.rpc.common.mock.RPCClientMockRegistUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.stereotype.Component;

/**
 * 在BeanFactory后处理阶段，从BeanFactory中取出所有RPC服务端和客户端Bean，
 * 为其找到支持的注册器并完成注册
 */
@Component
public class RPCBeanFactoryPostProcessor implements BeanDefinitionRegistryPostProcessor{

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Set by postProcessBeanDefinitionRegistry, which Spring runs before postProcessBeanFactory,
     * so it is already assigned when the registers receive it.
     */
    protected BeanDefinitionRegistry beanRegistry;

    protected ConfigurableListableBeanFactory beanFactory;

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // bootstrap阶段不做注册
        String bootstrap = System.getProperty("bootstrap");
        // Only the exact string "true" skips registration; an unset property or any other value
        // lets registration run.
        if( "true".equals(bootstrap)) {
            return;
        }
        logger.trace("服务类注册开始.");
        Map<String, RPCServiceBean> rpcServiceBeans = beanFactory.getBeansOfType(RPCServiceBean.class);
        //开始注册所有的方法调用者，已经获得所有发现的服务
        Map<String, RPCServiceBeanRegister> rpcServiceRegisters = beanFactory.getBeansOfType(RPCServiceBeanRegister.class);
        //为了在每个服务Register注册完成后，能够调用其finished方法，所以并没有在循环里面做finished方法的执行
        //而是在描述完成后，对已经用到了的Register进行一一执行，这样就保证了回调
        List<RPCServiceBeanRegister> callServiceFinishedRegisters = new ArrayList<RPCServiceBeanRegister>();

        // getBean throws if there is no Properties bean named namingMap, so that bean is required
        // whenever registration runs.
        Properties namingMap = beanFactory.getBean(RPCContants.BEAN_NAMING_FILE_NAME, Properties.class);
        for (RPCServiceBean bean : rpcServiceBeans.values()) {
            // 修改其通信协议为服务端配置的通信协议，否则只能采用对外通信的协议
            String protocol = namingMap.getProperty(bean.getUniqueName() + RPCContants.SERVICE_PROTOCOL);
            // The key is the unique name plus ".server.protocol", so orderService gives
            // orderService.server.protocol. The value must match an RPCProtocol constant exactly,
            // because valueOf throws IllegalArgumentException for anything else, such as
            // lower-case http.
            if (StringUtils.isNotEmpty(protocol)) {
                logger.debug("【{}】服务接口是【{}】,自定义Naming模式生效,通信协议由{}更改为{}.", bean.getUniqueName(),
                        bean.getServiceInterface().getCanonicalName(), bean.getProtocol(), protocol);
                bean.setProtocol(RPCProtocol.valueOf(protocol));
            }

            // This check runs after the override, so setting a service to LOCAL in namingMap
            // removes it from remote registration.
            if(bean.getProtocol().equals(RPCProtocol.LOCAL)){
                logger.debug("发现服务【{}】,显示接口是【{}】,但配置了LOCAL模式,不提供远端服务.",bean.getUniqueName(),bean.getServiceInterface().getCanonicalName());
                continue;
            }

            logger.debug("发现服务【{}】,对外协议是{},通信特征为{},对外显示的接口是【{}】,真正实现类是{}.",
                    bean.getUniqueName(),bean.getProtocol().name(),bean.getMode().desc(),bean.getServiceInterface().getCanonicalName(),bean.getService());
            //循环所有rpcServiceRegister
            boolean hasRegister = false;
            // Only the first register that supports the bean registers it, because of the break
            // below.
            for (RPCServiceBeanRegister register : rpcServiceRegisters.values()) {
                if (register.isSupport(bean)) {
                    logger.debug("为服务【{}】找到支持的注册器，开始注册...",bean.getUniqueName());
                    register.register(bean, beanFactory, beanRegistry);
                    // The list stays unique, so finished runs once per register even if that
                    // register served several services.
                    if(!callServiceFinishedRegisters.contains(register))
                        callServiceFinishedRegisters.add(register);
                    logger.debug("服务类【{}】注册成功.",bean.getUniqueName());
                    hasRegister = true;
                    break;
                }
            }
            //检查是否有为其注册的注册器存在
            if(!hasRegister){
                // Throwing here ends the whole post-processing, so any service without a register
                // makes startup fail.
                RuntimeException e = new NoSuchBeanDefinitionException("没有找到【"+bean.getUniqueName() +"】服务，接口【" + bean.getServiceInterface().getCanonicalName() + "】的注册器Bean");
                logger.error("没有为【{}】服务接口【{}】找到注册器！", bean.getUniqueName(), bean.getServiceInterface().getCanonicalName(), e);
                throw e;
            }
        }

        //对于所有实际调用的Register，调用其结束方法
        for(RPCServiceBeanRegister register : callServiceFinishedRegisters){
            // finished runs only after every service has been registered, so a register can act on
            // its whole batch.
            register.finished();
        }

        Map<String, RPCClientBean> beans = beanFactory.getBeansOfType(RPCClientBean.class);

        //根据服务调用的接口类生成代理类
        //循环所有Register
        //1.检查该beanDefinition是否支持的Register
        //2.支持的话就将beanDefinition注册入beanDefinitionRegistry
        Map<String, RPCClientBeanRegister> rpcClientRegisters = beanFactory.getBeansOfType(RPCClientBeanRegister.class);

        //记录实际用到的客户端Register
        List<RPCClientBeanRegister> callClientFinishedRegisters = new ArrayList<RPCClientBeanRegister>();

        for (RPCClientBean bean : beans.values()) {
            //直接从namingMap中获取是否要走MOCK
            String mockFlag = namingMap.getProperty(bean.getUniqueName() + RPCContants.MOCK);
            // equalsIgnoreCase returns false for a missing property, so only an explicit true or
            // TRUE value turns on mock mode.
            if(StringUtils.equalsIgnoreCase(mockFlag, RPCContants.TRUE)){
                logger.debug("【{}】客户端接口【{}】,MOCK模式生效.", bean.getUniqueName(), bean.getServiceInterface());
                try {
                    // If a bean of the client interface already exists, it serves as the mock and
                    // nothing is registered. Any exception, including the case of no candidate or
                    // several candidates, leads to an empty mock proxy instead.
                    Object obj = beanFactory.getBean(bean.getServiceInterface());
                    logger.debug("【{}】客户端接口【{}】,实现类为{}", bean.getUniqueName(), bean.getServiceInterface(), obj.getClass().getCanonicalName());
                } catch (Exception e) {
                    logger.warn("【{}】客户端接口【{}】,没有找到实现当前接口Bean，生成代理空MOCK实现", bean.getUniqueName(), bean.getServiceInterface());
                    RPCClientMockRegistUtils.register(bean, beanFactory, beanRegistry);
                }

                // Mocked clients skip protocol handling and the client registers entirely.
                continue;
            }

            // 修改其通信协议为客户端配置的通信协议，否则只能采用对外通信的协议
            String protocol = namingMap.getProperty(bean.getUniqueName() + RPCContants.CLIENT_PROTOCOL);
            // This is the same override as for services, but it reads the .client.protocol key, so
            // one name can use a different protocol on each side.
            if (StringUtils.isNotEmpty(protocol)) {
                logger.debug("【{}】客户端接口【{}】,自定义Naming模式生效,通信协议由{}更改为{}.", bean.getUniqueName(),
                        bean.getServiceInterface().getCanonicalName(), bean.getProtocol(), protocol);
                bean.setProtocol(RPCProtocol.valueOf(protocol));
            }

            if(bean.getProtocol().equals(RPCProtocol.LOCAL)){
                logger.debug("发现客户端【{}】,显示的接口是【{}】,但配置了LOCAL模式,不使用远程调用.",bean.getUniqueName(),bean.getServiceInterface().getCanonicalName());
                continue;
            }

            logger.debug("发现客户端【{}】,对外协议是{},通信特征为{},使用的接口是【{}】.",
                    bean.getUniqueName(),bean.getProtocol().name(),bean.getMode().desc(),bean.getServiceInterface().getCanonicalName());
            //循环所有rpcClientRegister
            boolean hasRegister = false;
            // Unlike the service loop, this loop has no break, so every supporting client register
            // registers the bean.
            for (RPCClientBeanRegister register : rpcClientRegisters.values()) {
                if (register.isSupport(bean)) {
                    logger.debug("为客户端【{}】调用类找到支持的注册器，开始注册...",bean.getUniqueName());
                    register.register(bean, beanFactory, beanRegistry);
                    if(!callClientFinishedRegisters.contains(register))
                        callClientFinishedRegisters.add(register);
                    logger.debug("客户端调用类【{}】注册成功.",bean.getUniqueName());
                    hasRegister = true;
                }
            }

            // Thrown when no client register supports the bean, which aborts startup just as in
            // the service case.
            if(!hasRegister){
                RuntimeException re = new RuntimeException(MessageFormat.format("没有为【{0}】客户端调用类{1}找到注册器！", bean.getUniqueName(), bean.getServiceInterface().getCanonicalName()));
                logger.error("没有为【{}】客户端调用类【{}】找到注册器！",bean.getUniqueName(), bean.getServiceInterface().getCanonicalName(),re);
                throw  re;
            }
        }
    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        this.beanRegistry = registry;
    }
}
