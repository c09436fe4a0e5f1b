/*
 * Turns each MQ-protocol service bean into a message-driven endpoint. register runs the shared
 * init, resolves the queue name and consumer count, and registers an invoker bean wrapping the
 * service. It then declares the queue and its binding and registers a listener container that
 * feeds the queue to the invoker. Last, it records every interface method in the method
 * accumulator. Broadcast services get their own fanout exchange and a per-process auto-delete
 * queue, so each running instance receives every message. Other services share one durable queue
 * on the default direct exchange.
 */
package cn.valbetor.rpc.mq.cunsumer;

import cn.valbetor.rpc.common.RPCMethodAccumulator;
import cn.valbetor.rpc.common.RPCMethodInvocation;
import cn.valbetor.rpc.common.RPCMode;
import cn.valbetor.rpc.common.RPCProtocol;
import cn.valbetor.rpc.common.RPCServiceBean;
import cn.valbetor.rpc.common.RPCServiceBeanRegister;
import cn.valbetor.rpc.mq.config.MQBeanRegister;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.amqp.rabbit.listener.adapter.MessageListenerAdapter;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.parsing.BeanComponentDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.stereotype.Component;

/**
 * MQ服务端适配器
 */
@Component
public class MQServiceBeanRegister extends MQBeanRegister implements RPCServiceBeanRegister {
    
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Order matters: init must precede any use of destinationResolver or the registry, and
     * concurrentConsumers must be stored on the bean before registerMessageListenerContainer reads
     * it.
     */
    @Override
    public void register(RPCServiceBean bean, ConfigurableListableBeanFactory beanFactory,
            BeanDefinitionRegistry registry) {
        super.init(beanFactory, registry);
        logger.info(new StringBuilder("生成服务端：").append(bean.getServiceInterface().getCanonicalName()).toString());
        String exchangeName = DEFAULT_DIRECT_EXCHANGE_NAME;

        // The queue name comes from the resolver, keyed by the bean's unique name.
        String beanUniqueName = destinationResolver.getServiceNameByKey(bean.getUniqueName());
        logger.debug(new StringBuilder("当前使用的队列名称：").append(beanUniqueName).toString());
        // 获取队列的concurrentConsumers并设置.
        String concurrentConsumers = destinationResolver.getPropertyByKey(beanUniqueName + ".concurrentConsumers");
        // 若队列配置项中没有配置并且总体也没配置则使用2
        concurrentConsumers = StringUtils.defaultString(concurrentConsumers, StringUtils.defaultString(this.concurrentConsumers, "2"));
        // Read back when the listener container is built; e.g. no per-queue key and mqConsumerSize
        // unset gives defaultString(null, "1"), which is "1".
        bean.put("concurrentConsumers", concurrentConsumers);
        // The invoker is registered first so the listener container can reference its bean id;
        // "ampqTemplate" is the bean name used for the AMQP template.
        String beanId = registerServiceFactoryBean(bean, "ampqTemplate");
        String queueId = null;
        if (RPCMode.BROADCAST.equals(bean.getMode())) {
            // 若是广播服务：1.使用广播器替换原先的交换机名称；2.修改队列名称增加服务器信息；3.申明队列为自动删除，关闭时自动删除
            exchangeName = beanUniqueName;
            declareFanoutExchange(exchangeName, "true", "false");
            // Tags the queue name with the process so instances never share it: process.id "7"
            // turns "svc" into "svc[7]", and otherwise a runtime name "123@host" gives
            // "svc[123.host]".
            String processId = System.getProperty("process.id");
            if (org.springframework.util.StringUtils.hasText(processId)) {
                beanUniqueName = new StringBuilder(String.valueOf(beanUniqueName)).append("[").append(processId).append("]").toString();
            } else {
                String mxBeanName = ManagementFactory.getRuntimeMXBean().getName();
                String[] pids = mxBeanName.split("@");
                beanUniqueName = new StringBuilder(String.valueOf(beanUniqueName)).append("[").append(pids[0]).append(".")
                        .append(pids[1]).append("]").toString();
            }
            // Non-durable, not exclusive and auto-deleted, so the queue goes away once this
            // process stops consuming.
            queueId = declareQueue(beanUniqueName, "false", "false", "true");
        } else {
            // Durable and not auto-deleted, so all instances consume from one queue that outlasts
            // any of them.
            queueId = declareQueue(beanUniqueName, "true", "false", "false");
        }
        // The routing key equals the queue name; a fanout exchange ignores it, while the default
        // direct exchange routes on it.
        declareBinding(exchangeName, beanUniqueName, queueId);
        registerMessageListenerContainer(bean, queueId, beanId);
        rpcMethodAccumulate(bean);
    }

    /**
     * 将RPC服务在服务方法累记器注册
     *
     * @param bean
     *            bean
     */
    private void rpcMethodAccumulate(RPCServiceBean bean) {
        //同时注册该服务中的所有接口方法到方法累计器去.

        for (Method method : bean.getServiceInterface().getMethods()) {
            // Covers every public method of the interface, including inherited ones, because
            // getMethods is used.
            RPCMethodInvocation methodInvocation = new RPCMethodInvocation(bean.getService(),method,bean);
            //构建一个访问地址
            String url = destinationResolver.getServiceNameByKey(bean.getUniqueName());
            // Address format is queue|method|arity, e.g. "svc|save|2"; overloads with the same
            // name and parameter count yield the same address.
            String address = new StringBuilder(String.valueOf(url)).append("|").append(method.getName()).append("|")
                    .append(method.getParameterTypes().length).toString();
            RPCMethodAccumulator.getInstance().accumulate(address, methodInvocation);
            logger.trace("注册MQ服务,访问地址为:{},服务由{}的{}这个方法提供,该方法有{}个参数.", address, bean.getService(), method.getName(),
                    method.getParameterTypes().length);
        }
    }

    @Override
    public boolean isSupport(RPCServiceBean bean) {
        return bean.getProtocol().equals(RPCProtocol.MQ);
    }

    @Override
    public void finished() {
    }

    /**
     * 注册RPCServiceBean的BeanFactory.
     *
     * @param bean bean
     * @param template 模板
     * @return String bean名称
     */
    protected String registerServiceFactoryBean(RPCServiceBean bean, String template) {
        BeanDefinitionBuilder amqpServiceFactoryBeanBuilder = BeanDefinitionBuilder
                .genericBeanDefinition(MQServiceInvokerBean.class);
        // Wired by reference, so bean.getService() must name a bean in the factory.
        amqpServiceFactoryBeanBuilder.addPropertyReference("service", bean.getService());
        amqpServiceFactoryBeanBuilder.addPropertyValue("amqpTemplate", new RuntimeBeanReference(template));
        amqpServiceFactoryBeanBuilder.addPropertyValue("identifierService",identifierService);
        amqpServiceFactoryBeanBuilder.addPropertyValue("serviceInterface",
                new TypedStringValue(bean.getServiceInterface().getCanonicalName()));
        BeanDefinition amqpServiceFactoryBeanDefinition = amqpServiceFactoryBeanBuilder.getBeanDefinition();
        // Uses the configured service name as bean id when it has text, otherwise a generated one.
        String beanId = bean.getServiceName();
        if (!org.springframework.util.StringUtils.hasText(beanId)) {
            beanId = BeanDefinitionReaderUtils.generateBeanName(amqpServiceFactoryBeanDefinition, beanRegistry);
        }
        BeanDefinitionReaderUtils.registerBeanDefinition(
                new BeanDefinitionHolder(amqpServiceFactoryBeanDefinition, beanId), beanRegistry);
        return beanId;

    }

    /**
     * 注册MessageListenerContainer从而使得服务端能够订阅到消息
     *
     * @param bean bean
     * @param queueId 队列在spring容器中的id
     * @param beanId bean编号
     */
    protected void registerMessageListenerContainer(RPCServiceBean bean,String queueId,String beanId){
        // Connects through the bean named rabbitConnectionFactory; rejected messages are not
        // requeued, and the container starts automatically.
        RootBeanDefinition containerDef = new RootBeanDefinition(SimpleMessageListenerContainer.class);
        containerDef.getPropertyValues().add("connectionFactory", new RuntimeBeanReference("rabbitConnectionFactory"));
        containerDef.getPropertyValues().add("concurrentConsumers",new TypedStringValue(bean.get("concurrentConsumers")));
        containerDef.getPropertyValues().add("defaultRequeueRejected", new TypedStringValue("false"));
        containerDef.getPropertyValues().add("autoStartup", new TypedStringValue("true"));
        containerDef.getPropertyValues().add("autoDeclare", new TypedStringValue("true"));
        // queueId is split on commas, so a comma-separated list of queue bean ids would subscribe
        // the container to each one.
        String[] names = org.springframework.util.StringUtils.commaDelimitedListToStringArray(queueId);
        ManagedList list = new ManagedList();
        for (int i = 0; i < names.length; i++) {
            list.add(new RuntimeBeanReference(names[i].trim()));
        }
        containerDef.getPropertyValues().add("queues", list);
        RootBeanDefinition listenerDef = new RootBeanDefinition();
        // Incoming messages are handed to the invoker bean registered by
        // registerServiceFactoryBean.
        listenerDef.getPropertyValues().add("delegate", new RuntimeBeanReference(beanId));
        listenerDef.getPropertyValues().add("defaultListenerMethod", null);
        listenerDef.setBeanClass(MessageListenerAdapter.class);
        containerDef.getPropertyValues().add("messageListener", listenerDef);
        // The container definition is only registered under a generated name; nothing here
        // instantiates it.
        String containerBeanName = BeanDefinitionReaderUtils.generateBeanName(containerDef, beanRegistry);
        BeanComponentDefinition containerDefBeanComponentDefinition = new BeanComponentDefinition(containerDef, containerBeanName);
        BeanDefinitionReaderUtils.registerBeanDefinition(containerDefBeanComponentDefinition, beanRegistry);
    }
}
