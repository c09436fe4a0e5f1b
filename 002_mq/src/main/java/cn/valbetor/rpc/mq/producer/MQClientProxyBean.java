/*
 * Acts as the client-side proxy for a remote interface. Each call is packed into a
 * RemoteInvocation with every argument as text and handed to the transmission channel, which sends
 * it to the configured exchange with the routing key. For synchronous calls, the JSON reply is
 * rebuilt into the method's generic return type; other modes return null.
 */
package cn.valbetor.rpc.mq.producer;

import cn.valbetor.common.KC;
import cn.valbetor.rpc.common.ITransmissionChannel;
import cn.valbetor.rpc.common.RPCClientBean;
import cn.valbetor.rpc.common.RPCMode;

import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.remoting.client.AmqpProxyFactoryBean;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.util.StringUtils;

/**
 * <p>
 * Title:RPC-MQ 客户端生产者代理器
 * </p>
 * 
 */
public class MQClientProxyBean<T> extends AmqpProxyFactoryBean
        implements FactoryBean<Object>, BeanClassLoaderAware, InitializingBean {

	/**
	 * log
	 */
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	private String exchangeName;

	private RPCClientBean rpcClientBean;

	private ITransmissionChannel transmissionChannel;

	/**
	 * 执行远程调用
	 */
	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {

		String methodName = invocation.getMethod().getName();
		// These Object methods are answered locally with null and are never sent.
		if ("toString".equals(methodName) || "equals".equals(methodName) || "hashCode".equals(methodName)
		        || "getClass".equals(methodName)) {
			return null;
		}

		// 未设置当前机构时使用默认机构
		String currentOrgId = KC.threadLocal.getCurrentOrg();
		if (!StringUtils.hasText(currentOrgId)) {
			// Sets a default organisation on the thread when none is set, and it stays set for
			// later calls on this thread.
			KC.threadLocal.setCurrentOrg("org001");
		}

		RemoteInvocation remoteInvocation = this.getRemoteInvocationFactory().createRemoteInvocation(invocation);

		Object[] obj = remoteInvocation.getArguments();
		String[] args = new String[obj.length];
		for (int i = 0; i < obj.length; i++) {
			// Strings pass through unchanged. Everything else, null included, is serialized to
			// JSON text, which the consumer rebuilds per parameter type.
			if (obj[i] != null && obj[i].getClass().equals(String.class)) {
				args[i] = (String) obj[i];
			}
			else {
				args[i] = KC.json.serializerNoNull(obj[i]);
			}
		}

		remoteInvocation.setArguments(args);
		// Types are cleared because every argument is now a String. The consumer restores them by
		// matching the method name and argument count.
		remoteInvocation.setParameterTypes(null);

		// Written into the client bean because the channel reads the exchange from it.
		rpcClientBean.put("exchangeName", this.getExchangeName());
		if(rpcClientBean.getMsgPrint()){
			logger.debug("发送消息,Exchange[{}],RoutingKey[{}],Method[{}]", this.getExchangeName(),
					this.getRoutingKey(), remoteInvocation.getMethodName());
		}

		// The routing key doubles as the service id header, and no scenery id is sent.
		Object response = transmissionChannel.send(rpcClientBean, this.getRoutingKey(), null, remoteInvocation,
		        rpcClientBean.getRpcTimeout());

		if (RPCMode.SYNC.equals(rpcClientBean.getMode()) && response != null) {
			return KC.json.reSerializerNoType(response.toString(), invocation.getMethod().getGenericReturnType());
		}
		else {
			return null;
		}

	}

	// setter/getter //

	public String getExchangeName() {
		return exchangeName;
	}

	public void setExchangeName(String exchangeName) {
		this.exchangeName = exchangeName;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getObject() throws Exception {
		return (T) super.getObject();
	}

	public void setTransmissionChannel(ITransmissionChannel transmissionChannel) {
		this.transmissionChannel = transmissionChannel;
	}

	public void setRpcClientBean(RPCClientBean rpcClientBean) {
		this.rpcClientBean = rpcClientBean;
	}

}
