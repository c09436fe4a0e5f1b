/*
 * Sends a prepared request over RabbitMQ for a call bean: request-reply for synchronous mode,
 * fire-and-forget for async and broadcast modes. A post-processor stamps each message with
 * position, service and scenery headers, an optional expiry and the thread's transaction id. The
 * consumer puts that id on its own thread, so calls it makes in turn carry the same id. A reply
 * that carries an exception is turned back into a ProcessException from its 'code-message' text.
 */
package cn.valbetor.rpc.mq.producer;

import cn.valbetor.common.KC;
import cn.valbetor.common.exception.ProcessException;
import cn.valbetor.common.identifier.IdentifierService;
import cn.valbetor.rpc.common.ITransmissionChannel;
import cn.valbetor.rpc.common.RPCBean;
import cn.valbetor.rpc.common.RPCContants;
import cn.valbetor.rpc.common.RPCMethodInvocation;
import cn.valbetor.rpc.common.RPCMode;
import cn.valbetor.rpc.common.RPCProtocol;

import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessagePostProcessor;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

/**
 * <p>
 * Title:RPC-MQ客户端生产者通讯通道
 * </p>
 * 
 */
public class MQTransmissionChannel implements ITransmissionChannel {

	/**
	 * log
	 */
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	protected RabbitTemplate template;

	/** 流水号生成器 */
	private IdentifierService identifierService;

	/**
	 * 发送构建好的消息
	 * 
	 * @param bean
	 * @param serviceId 同时作为路由键
	 * @param sceneryId
	 * @param request
	 * @param rpcTimeout -1表示不设置过期时间
	 * @return
	 */
	@Override
	public Object send(final RPCBean bean, final String serviceId, final String sceneryId, final Object request, 
			final long rpcTimeout) throws ProcessException {

		MessagePostProcessor messagePostProcessor = new MessagePostProcessor() {

			@Override
			public Message postProcessMessage(Message message) throws AmqpException {

				MessageProperties props = message.getMessageProperties();
				// 标注自己的位置
				props.getHeaders().put("position", "producer");
				props.getHeaders().put(RPCContants.SERVICE_ID,serviceId);
				props.getHeaders().put(RPCContants.SCENERY_ID,sceneryId);
				// 传递超时时间
				if (rpcTimeout != -1L) {
					props.setExpiration(String.valueOf(rpcTimeout));
				}
				// A thread without an id gets a fresh one. The thread's id is always sent in the
				// header.
				String txnId = KC.threadLocal.getTxnId();
				if(null == txnId) {
					txnId = identifierService.generateId();
					KC.threadLocal.setTxnId(txnId);
				}
				message.getMessageProperties().getHeaders().put("_kite.txnid", txnId);
				
				if(bean.getMsgPrint()){
					logger.debug("客户端发送消息,交易流水号【{}】",txnId);
				}
				
				return message;
			}
		};

		// Put on the bean by the registrar and again by the client proxy before each send.
		String exchangeName = bean.get("exchangeName");

		if (RPCMode.SYNC.equals(bean.getMode())) {
			
			Object response = this.template.convertSendAndReceive(exchangeName, 
					serviceId, request, messagePostProcessor);

			// convertSendAndReceive returns null when no reply arrives within the template's reply
			// timeout, and this is reported as a TIMEOUT error.
			if (response == null) {
				TimeoutException te = new TimeoutException("RPC服务响应超时:" + exchangeName + "/" + serviceId);
				logger.error("RPC服务响应超时[{}]", exchangeName+"/"+serviceId,te);
				throw new ProcessException("TIMEOUT", te);
			}
			else if (response instanceof RemoteInvocationResult) {
				RemoteInvocationResult result = (RemoteInvocationResult) response;
				if (result.hasException()) {
					String msg = result.getException().getMessage();
					// Splits at the first hyphen. For example,
					// '0-java.lang.IllegalStateException[x]' gives code '0' and message
					// 'java.lang.IllegalStateException[x]'.
					int index = msg.indexOf("-");
					throw new ProcessException(msg.substring(0, index), msg.substring(index + 1));
				}
				return result.getValue();
			}

			throw new ProcessException("E_000",
					new IllegalArgumentException("无效返回对象:" + response));
		}
		else if (RPCMode.ASYNC.equals(bean.getMode()) || RPCMode.BROADCAST.equals(bean.getMode())) { 

			// No reply is awaited here. Modes other than sync, async and broadcast send nothing
			// and also return null.
			this.template.convertAndSend(exchangeName, serviceId, request, messagePostProcessor);
		}

		return null;
	}

	/**
	 * 是否支持传入的交易对象
	 * 
	 * @param bean
	 * @return
	 */
	@Override
	public boolean isSupport(RPCBean bean) {
		return RPCProtocol.MQ.equals(bean.getProtocol());
	}

	/**
	 * 构建请求参数
	 * 
	 * @param invocation
	 * @param arguments
	 * @return
	 */
	@Override
	public Object transeforRequestBody(RPCMethodInvocation invocation, String[] arguments) {

		// Only the method name and text arguments are set; parameter types stay unset because the
		// consumer resolves them.
		RemoteInvocation remoteInvocation = new RemoteInvocation();
		remoteInvocation.setMethodName(invocation.getCallMethod().getName());
		remoteInvocation.setArguments(arguments);

		return remoteInvocation;
	}

	public void setTemplate(RabbitTemplate template) {
		this.template = template;
	}
	
	public void setIdentifierService(IdentifierService identifierService) {
		this.identifierService = identifierService;
	}
}
