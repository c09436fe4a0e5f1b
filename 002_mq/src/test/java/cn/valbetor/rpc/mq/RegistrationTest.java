/*
 * Loads registration.xml against a local broker once for the whole class, then checks what startup
 * produced. The checks cover XML attributes copied onto the beans, the durable queue and its
 * consumers, a real request answered through the transmission channel, method addresses recorded
 * in the accumulator, client proxies, naming-map overrides, the bootstrap switch, and a
 * DestinationResolver bean. The start helper builds a separate context from rpc-infra.xml plus the
 * given singletons, so one-off services and clients can be registered without touching the shared
 * context. Every check on queues and consumers needs the broker to be reachable.
 */
package cn.valbetor.rpc.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.valbetor.rpc.common.DestinationResolver;
import cn.valbetor.rpc.common.RPCBean;
import cn.valbetor.rpc.common.RPCClientBean;
import cn.valbetor.rpc.common.RPCMethodAccumulator;
import cn.valbetor.rpc.common.RPCMethodInvocation;
import cn.valbetor.rpc.common.RPCMode;
import cn.valbetor.rpc.common.RPCProtocol;
import cn.valbetor.rpc.common.RPCServiceBean;
import cn.valbetor.rpc.mq.config.MQBeanRegister;
import cn.valbetor.rpc.mq.producer.MQTransmissionChannel;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * 服务端与客户端在启动时的注册，broker为本机的RabbitMQ
 */
public class RegistrationTest {

    private static GenericXmlApplicationContext context;

    @BeforeClass
    public static void start() {
        context = new GenericXmlApplicationContext("classpath:registration.xml");
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void xmlAttributesReachTheBeans() {
        RPCServiceBean service = context.getBean("greetService", RPCServiceBean.class);
        assertEquals("greet", service.getUniqueName());
        assertEquals(EchoService.class, service.getServiceInterface());
        assertEquals("echoImpl", service.getService());
        assertEquals("greetInvoker", service.getServiceName());
        assertTrue(service.getMsgPrint());
        RPCClientBean client = context.getBean("remoteClient", RPCClientBean.class);
        assertEquals(RPCMode.ASYNC, client.getMode());
        assertEquals(RPCProtocol.MQ, client.getProtocol());
        assertEquals(5000, client.getRpcTimeout());
        assertEquals("remoteEcho", client.getServiceName());
    }

    @Test
    public void serviceQueueIsDeclaredBoundAndAnswered() throws Exception {
        // Expected consumer counts are two on test.greet and three on test.plain. consumers keeps
        // polling because a count can read zero before the listeners attach.
        assertTrue(queueBean(context, "test.greet").isDurable());
        assertEquals(2, consumers("test.greet"));
        assertEquals(3, consumers("test.plain"));

        // Address keys have the form queue|method|argument count, so hello with one argument on
        // test.greet is "test.greet|hello|1".
        RPCMethodInvocation invocation = RPCMethodAccumulator.getInstance().getMethodInvocation("test.greet|hello|1");
        MQTransmissionChannel channel = context.getBean(MQTransmissionChannel.class);
        RPCClientBean caller = new RPCClientBean();
        // A bare client bean needs only the exchange name attribute to send directly. The reply
        // comes back as the raw JSON text of the return value, quotes included.
        caller.put("exchangeName", MQBeanRegister.DEFAULT_DIRECT_EXCHANGE_NAME);
        Object body = channel.transeforRequestBody(invocation, new String[] { "Ann" });
        assertEquals("\"Hello, Ann\"", channel.send(caller, "test.greet", null, body, 5000));
    }

    @Test
    public void methodAddressesAreRecordedOnce() {
        RPCMethodAccumulator accumulator = RPCMethodAccumulator.getInstance();
        RPCMethodInvocation served = accumulator.getMethodInvocation("test.greet|hello|1");
        assertEquals("echoImpl", served.getServiceBeanId());
        // The served entry points at the implementation bean and is not a proxy, while the
        // client's entry for items on test.remote is marked as a proxy.
        assertFalse(served.isProxy());
        assertTrue(accumulator.getMethodInvocation("test.remote|items|1").isProxy());
        // accumulate is expected to reject a second registration under an existing key; the test
        // accepts any RuntimeException.
        try {
            accumulator.accumulate("test.greet|hello|1", served);
            fail("an address was registered twice");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void clientBecomesAProxyOfItsInterface() {
        assertTrue(context.getBean("remoteEcho") instanceof EchoService);
    }

    @Test
    public void namingMapProtocolOverridesApply() {
        // With the naming-map overrides in place, neither a test.local queue nor a localEcho
        // client bean is expected.
        assertNull(queueBean(context, "test.local"));
        assertFalse(context.containsBean("localEcho"));
        // A service with no register for its protocol is expected to fail with
        // NoSuchBeanDefinitionException. A client in the same situation is expected to fail with a
        // RuntimeException whose message names its unique name.
        try {
            start(describe(new RPCServiceBean(), "test.http"));
            fail("a service without a register started");
        } catch (NoSuchBeanDefinitionException expected) {
        }
        try {
            start(describe(new RPCClientBean(), "test.httpClient"));
            fail("a client without a register started");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("test.httpClient"));
        }
    }

    @Test
    public void bootstrapRegistersNothing() {
        // The property is set before the context loads and cleared in finally, so it cannot leak
        // into other contexts started later in this JVM.
        System.setProperty("bootstrap", "true");
        try (GenericXmlApplicationContext bootstrap = new GenericXmlApplicationContext("classpath:registration.xml")) {
            assertTrue(bootstrap.getBeansOfType(Queue.class).isEmpty());
            assertFalse(bootstrap.containsBean("remoteEcho"));
        } finally {
            System.clearProperty("bootstrap");
        }
    }

    @Test
    public void destinationResolverBeanReplacesTheNamingMap() throws Exception {
        DestinationResolver resolver = new DestinationResolver() {
            public String getServiceNameByKey(String serviceId) {
                return "custom." + serviceId;
            }

            public boolean isSupport(RPCProtocol protocol) {
                return RPCProtocol.MQ.equals(protocol);
            }

            public String getPropertyByKey(String key) {
                return null;
            }
        };
        // Queue names now come from the resolver, so test.resolved becomes custom.test.resolved.
        // consumers queries through the shared context's admin, which talks to the same broker.
        try (GenericXmlApplicationContext custom = start(describe(new RPCServiceBean(), "test.resolved"), resolver)) {
            assertTrue(queueBean(custom, "custom.test.resolved").isDurable());
            assertEquals(3, consumers("custom.test.resolved"));
        }
    }

    /**
     * Fills the minimum fields that registration reads: the unique name, EchoService as the
     * interface and, for services only, echoImpl as the implementation bean.
     */
    private static <T extends RPCBean> T describe(T bean, String uniqueName) {
        bean.setUniqueName(uniqueName);
        bean.setServiceInterface(EchoService.class);
        if (bean instanceof RPCServiceBean) {
            ((RPCServiceBean) bean).setService("echoImpl");
        }
        return bean;
    }

    /**
     * Loading the XML and registering the singletons before refresh makes the added beans present
     * when refresh runs registration.
     */
    private static GenericXmlApplicationContext start(Object... beans) {
        GenericXmlApplicationContext started = new GenericXmlApplicationContext();
        started.load("classpath:rpc-infra.xml");
        // Numbered names such as testBean0 and testBean1 keep the singletons from colliding.
        for (int i = 0; i < beans.length; i++) {
            started.getBeanFactory().registerSingleton("testBean" + i, beans[i]);
        }
        started.refresh();
        return started;
    }

    /**
     * Matches Queue beans by queue name rather than bean name, and returns null when none matches;
     * the negative checks rely on that null.
     */
    private static Queue queueBean(GenericXmlApplicationContext owner, String name) {
        for (Queue queue : owner.getBeansOfType(Queue.class).values()) {
            if (queue.getName().equals(name)) {
                return queue;
            }
        }
        return null;
    }

    /** 等待并返回队列上的消费者数 */
    private static int consumers(String queue) throws InterruptedException {
        RabbitAdmin admin = context.getBean(RabbitAdmin.class);
        Object count = null;
        // Polls up to 50 times at 100 ms intervals, about five seconds, and stops at the first
        // positive count. Otherwise it returns the last value read.
        for (int i = 0; i < 50; i++) {
            count = admin.getQueueProperties(queue).get(RabbitAdmin.QUEUE_CONSUMER_COUNT);
            if (count != null && (Integer) count > 0) {
                break;
            }
            Thread.sleep(100);
        }
        return (Integer) count;
    }
}
