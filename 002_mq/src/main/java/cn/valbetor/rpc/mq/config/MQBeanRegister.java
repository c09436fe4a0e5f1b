/*
 * Gives RabbitMQ registrars a shared way to declare exchanges, queues and bindings both as Spring
 * beans and on the broker. init must run first. It captures the bean factory and registry, looks
 * up the RabbitAdmin and IdentifierService, picks a destination resolver, reads the default
 * consumer count and declares the default direct exchange. Each declare method then builds a bean
 * definition and registers it under a generated name. It fetches the bean at once so it is
 * instantiated, hands it to the admin, and returns the generated bean id for later references.
 */
package cn.valbetor.rpc.mq.config;

import cn.valbetor.common.identifier.IdentifierService;
import cn.valbetor.rpc.common.DestinationResolver;
import cn.valbetor.rpc.common.RPCContants;
import cn.valbetor.rpc.common.RPCProtocol;
import cn.valbetor.rpc.mq.resolver.AmqpDestinationResolver;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.config.BindingFactoryBean;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;

public abstract class MQBeanRegister{
    
    private Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Declared durable and not auto-deleted by init; non-broadcast service queues are bound to it
     * with the queue name as routing key.
     */
    public static final String DEFAULT_DIRECT_EXCHANGE_NAME = "kite.default.direct.exchange";
    
    /**消息的远程调用名转换器，用于将消息的远程调用写法反解析成队列名*/
    protected DestinationResolver destinationResolver;
    /** 默认的并发消费者数*/
    protected String concurrentConsumers;
    /** 系统变量*/
    protected Properties env;
    /**
     * MQ管理器
     */
    protected RabbitAdmin admin;
    
    /**
     * Receives every generated exchange, queue and binding definition; set once by init.
     */
    protected BeanDefinitionRegistry beanRegistry; 
    
    /**
     * Also acts as the flag in init that limits initialization to the first call.
     */
    protected ConfigurableListableBeanFactory beanFactory;
    
    protected IdentifierService identifierService;
    
    protected void init(ConfigurableListableBeanFactory configurableListableBeanFactory,
            BeanDefinitionRegistry registry) {
        // Only the first call initializes; later calls, even with a different factory or registry,
        // leave the captured state unchanged.
        if (beanFactory == null) {
            logger.trace("初始化注册器.");
            this.beanFactory = configurableListableBeanFactory;
            this.beanRegistry = registry;
            admin = this.beanFactory.getBean(RabbitAdmin.class);
            identifierService = this.beanFactory.getBean(IdentifierService.class);
            // Takes the first DestinationResolver bean, in the order the factory lists them, whose
            // isSupport returns true for MQ; any others are ignored.
            String[] beanNames = beanFactory.getBeanNamesForType(DestinationResolver.class);
            if (beanNames.length > 0) {
                logger.debug("发现{}个自定义队列命名器.", beanNames.length);
                for(String resolverName : beanNames){
                    DestinationResolver resolver = beanFactory.getBean(resolverName, DestinationResolver.class);
                    if(resolver.isSupport(RPCProtocol.MQ)){
                        this.destinationResolver = resolver;
                        break;
                    }
                }
            }
            // With no matching custom resolver, falls back to an AmqpDestinationResolver built
            // from the naming Properties bean, which must then exist or getBean fails.
            if(this.destinationResolver == null){
                Properties namingMap = beanFactory.getBean(RPCContants.BEAN_NAMING_FILE_NAME,Properties.class);
                this.destinationResolver = new AmqpDestinationResolver(namingMap);
            }
            env = beanFactory.getBean(RPCContants.ENVIRONMENT_BEAN_NAME, Properties.class);
            // An absent mqConsumerSize property yields "1"; the value stays text because it is
            // later copied into bean definitions as a string.
            concurrentConsumers = env.getProperty("mqConsumerSize");
            if(concurrentConsumers == null){
                concurrentConsumers = "1";
            }
            // Runs last, after admin and beanRegistry are set, because declareExchange needs both.
            declareDirectExchange(DEFAULT_DIRECT_EXCHANGE_NAME,"true","false");
        }
    }
    
    /**
     * 申明Direct交换机
     */
    protected String declareDirectExchange(String exChangeName,String durable,String autoDelete) {
        return declareExchange(DirectExchange.class, exChangeName, durable, autoDelete);
    }
    
    /**
     * 申明主题交换机
     */
    protected String declareTopicExchange(String exChangeName,String durable,String autoDelete) {
        return declareExchange(TopicExchange.class, exChangeName, durable, autoDelete);
    }
    
    /**
     * 申明广播交换机
     */
    protected String declareFanoutExchange(String exChangeName,String durable,String autoDelete) {
        return declareExchange(FanoutExchange.class, exChangeName, durable, autoDelete);
    }
    
    /**
     * 申明一个Exchange，并返回在spring容器中的id
     */
    protected String declareExchange(Class<? extends Exchange> clazz,String exChangeName,String durable,String autoDelete) {
        // The three constructor arguments are name, durable and autoDelete as text, which Spring
        // converts to booleans, e.g. "true", "false" gives a durable exchange that is not
        // auto-deleted.
        BeanDefinitionBuilder exchangeBuilder = BeanDefinitionBuilder
                .genericBeanDefinition(clazz);
        exchangeBuilder.addConstructorArgValue(new TypedStringValue(exChangeName));
        exchangeBuilder.addConstructorArgValue(new TypedStringValue(durable));
        exchangeBuilder.addConstructorArgValue(new TypedStringValue(autoDelete));
        BeanDefinition exchangeBeanDefinition = exchangeBuilder.getBeanDefinition();
        // The id is generated from the class, not from exChangeName, so callers must keep the
        // returned id to refer to this bean.
        String exchangeId = BeanDefinitionReaderUtils.generateBeanName(exchangeBeanDefinition, beanRegistry);
        BeanDefinitionReaderUtils.registerBeanDefinition(new BeanDefinitionHolder(exchangeBeanDefinition, exchangeId), beanRegistry);
        // getBean instantiates the just-registered definition so the admin declares it on the
        // broker immediately.
        admin.declareExchange((Exchange)beanFactory.getBean(exchangeId));
        return exchangeId;
    }
    
    /**
     * 申明一个队列
     * @return 返回该队列在spring容器中的id
     */
    protected String declareQueue(String queueName,String durable,String exclusive,String autoDelete){
        // Arguments map in order to the Queue constructor's name, durable, exclusive and
        // autoDelete parameters.
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(Queue.class);
        builder.addConstructorArgValue(new TypedStringValue(queueName));
        builder.addConstructorArgValue(new TypedStringValue(durable));
        builder.addConstructorArgValue(new TypedStringValue(exclusive));
        builder.addConstructorArgValue(new TypedStringValue(autoDelete));
        
        BeanDefinition queueBeanDefinition = builder.getBeanDefinition();
        String queueId = BeanDefinitionReaderUtils.generateBeanName(queueBeanDefinition, beanRegistry);
        BeanDefinitionReaderUtils.registerBeanDefinition(new BeanDefinitionHolder(queueBeanDefinition, queueId), beanRegistry);
        admin.declareQueue((Queue)beanFactory.getBean(queueId));
        return queueId;
    }
    
    /**
     * 绑定交换器与队列
     */
    protected String declareBinding(String exchangeName,String routingKey,String queueId){
        // The exchange is given by name and the queue by a reference to the bean id from
        // declareQueue, so that queue must already be registered.
        BeanDefinitionBuilder bindingBuilder = BeanDefinitionBuilder.genericBeanDefinition(BindingFactoryBean.class);
        bindingBuilder.addPropertyValue("exchange", new TypedStringValue(exchangeName));
        bindingBuilder.addPropertyValue("routingKey", new TypedStringValue(routingKey));
        bindingBuilder.addPropertyReference("destinationQueue", queueId);
        
        BeanDefinition bindingBeanDefinition = bindingBuilder.getBeanDefinition();
        String bindingId = BeanDefinitionReaderUtils.generateBeanName(bindingBeanDefinition, 
                beanRegistry);
        BeanDefinitionReaderUtils.registerBeanDefinition(new BeanDefinitionHolder(bindingBeanDefinition, bindingId), beanRegistry);
        // getBean on the factory bean's id returns the Binding it produces, not the factory
        // itself.
        admin.declareBinding((Binding)beanFactory.getBean(bindingId));
        return bindingId;
    }

}
