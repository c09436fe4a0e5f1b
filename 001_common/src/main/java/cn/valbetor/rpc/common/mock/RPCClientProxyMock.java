/*
 * Exposes, as a singleton factory bean, a proxy that implements serviceInterface and sends every
 * method call to invoke, which logs the interface and method name and returns null. init must run
 * before getObject: it checks that the interface is set and builds the proxy unless
 * setServiceProxy supplied one first.
 */
package cn.valbetor.rpc.common.mock;

import javax.annotation.PostConstruct;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.remoting.support.RemoteAccessor;

public class RPCClientProxyMock extends RemoteAccessor implements FactoryBean<Object>, MethodInterceptor {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	protected Object serviceProxy;

	@PostConstruct
	public void init() throws Exception {
		if (getServiceInterface() == null) {
			throw new IllegalArgumentException("Property 'serviceInterface' is required");
		}

		if (serviceProxy == null) {
			// The proxy has this interceptor as its only advice and uses the bean class loader
			// inherited from RemoteAccessor.
			serviceProxy = new ProxyFactory(getServiceInterface(), this).getProxy(getBeanClassLoader());
		}
	}

	public Object getObject() throws Exception {
		return serviceProxy;
	}

	public Class<?> getObjectType() {
		return getServiceInterface();
	}

	/**
	 * The container caches the single proxy this factory returns.
	 */
	public boolean isSingleton() {
		return true;
	}

	public void setServiceProxy(Object serviceProxy) {
		this.serviceProxy = serviceProxy;
	}

	/**
	 * Answers every call with null after logging; a proxy built in init with this interceptor
	 * alone has no target and no real remote call behind it.
	 */
	public Object invoke(MethodInvocation invocation) throws Throwable {
		logger.debug("调用服务{}，使用mock响应方法{}", getObjectType().getCanonicalName(), invocation.getMethod().getName());
		return null;
	}

}
