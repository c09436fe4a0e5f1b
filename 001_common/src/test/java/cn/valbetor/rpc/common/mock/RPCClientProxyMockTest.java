/*
 * Checks how client proxies are created when the naming map marks a client's unique name as
 * mocked. With no implementation present, calls are expected to return null. When a bean of the
 * interface already exists, calls are expected to go to that bean. Each test builds and closes its
 * own context through start.
 */
package cn.valbetor.rpc.common.mock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.valbetor.rpc.common.RPCBeanFactoryPostProcessor;
import cn.valbetor.rpc.common.RPCClientBean;
import cn.valbetor.rpc.common.txn.IHandler;

import java.util.Properties;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class RPCClientProxyMockTest {

	@Test
	public void mockFlagWithoutImplementationGivesAnEmptyMock() {
		try (AnnotationConfigApplicationContext context = start()) {
			IHandler handler = context.getBean(IHandler.class);
			// Without an implementation, both the interface method and toString are expected to
			// return null.
			assertNull(handler.handler("greet", "{}"));
			assertNull(handler.toString());
		}
	}

	@Test
	public void mockFlagUsesTheExistingImplementation() {
		IHandler local = (sceneryId, req) -> "local " + sceneryId;
		try (AnnotationConfigApplicationContext context = start(local)) {
			assertEquals("local greet", context.getBean(IHandler.class).handler("greet", "{}"));
		}
	}

	/**
	 * The property key is the client's unique name "handler" followed by ".mock", so renaming
	 * either side breaks the match these tests rely on. All beans are registered before refresh,
	 * so the post-processor sees them.
	 */
	private static AnnotationConfigApplicationContext start(Object... beans) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		Properties namingMap = new Properties();
		namingMap.setProperty("handler.mock", "true");
		context.getBeanFactory().registerSingleton("namingMap", namingMap);
		RPCClientBean client = new RPCClientBean();
		client.setUniqueName("handler");
		client.setServiceInterface(IHandler.class);
		context.getBeanFactory().registerSingleton("handlerClient", client);
		for (Object bean : beans) {
			// Every extra bean is registered under the same name "local", so only one can be
			// passed per call; a second one would clash with the first.
			context.getBeanFactory().registerSingleton("local", bean);
		}
		context.register(RPCBeanFactoryPostProcessor.class);
		context.refresh();
		return context;
	}
}
