/*
 * Serves remote calls that arrive as AMQP messages and answers each one on its reply-to address.
 * onMessage puts a transaction id on the thread, turns the message into a RemoteInvocation, and
 * rebuilds its text arguments into the types of the matching interface method. It then invokes the
 * exported service and flattens any failure into a one-line 'code-message' text. The result value
 * is serialized to JSON before the reply is sent.
 */
package cn.valbetor.rpc.mq.cunsumer;

import cn.valbetor.common.KC;
import cn.valbetor.common.exception.ProcessException;
import cn.valbetor.common.identifier.IdentifierService;
import cn.valbetor.rpc.mq.converter.AmqpMessageConverter;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Address;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.remoting.service.AmqpInvokerServiceExporter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

/**
 * <p>
 * Title:RPC-MQ服务端消费者处理代理器
 * </p>
 */
public class MQServiceInvokerBean extends AmqpInvokerServiceExporter {

	/**
	 * log
	 */
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	/** 消息转换器 */
	private MessageConverter messageConverter = new AmqpMessageConverter();

	/** 流水号生成器 */
	private IdentifierService identifierService;

	/**
	 * 处理收到的AMQP消息并回复调用结果
	 * 
	 * @param message
	 */
	@Override
	public void onMessage(Message message) {

		// 请求前清空本内存区变量信息
		KC.threadLocal.clear();
		// 从消息中提取交易流水号
		String txnId = (String) message.getMessageProperties().getHeaders().get("_kite.txnid");
		// A missing id or the literal "_txnId" counts as no id. A fresh one is written back to the
		// header. Either way the id is put on the thread.
		if (null == txnId || "_txnId".equals(txnId)) {
			txnId = identifierService.generateId();
			message.getMessageProperties().getHeaders().put("_kite.txnid", txnId);
		}
		KC.threadLocal.setTxnId(txnId);

		logger.debug("服务端收到消息,交易流水号[{}]", txnId);
		Object invocationRaw = this.messageConverter.fromMessage(message);

		RemoteInvocationResult remoteInvocationResult = null;
		if (invocationRaw == null || !(invocationRaw instanceof RemoteInvocation)) {
			remoteInvocationResult = new RemoteInvocationResult(
			        new IllegalArgumentException("The message does not contain a RemoteInvocation payload"));
		}
		else {
			RemoteInvocation invocation = (RemoteInvocation) invocationRaw;

			// 转换exporter下接口方法的相应参数对象
			for (Method m : getServiceInterface().getMethods()) {
				// The first interface method with this name and the same argument count wins, so
				// overloads that differ only in parameter types are not told apart. If no method
				// matches, the invocation keeps the arguments and parameter types it arrived with.
				if (m.getName().equals(invocation.getMethodName())
				        && invocation.getArguments().length == m.getParameterTypes().length) {

					invocation.setParameterTypes(m.getParameterTypes());
					Object[] params = new Object[m.getParameterTypes().length];
					for (int i = 0; i < m.getParameterTypes().length; i++) {
						Object obj = invocation.getArguments()[i];
						// A String parameter takes the text as it is. Any other type is rebuilt
						// from its text by KC.json.reSerializerNoType, using the method's generic
						// parameter type.
						if(invocation.getParameterTypes()[i].equals(String.class)){
							params[i] = obj == null ? null: obj.toString();
						}
						else
						{
							params[i] = KC.json.reSerializerNoType(
									obj==null?null:obj.toString(), 
									m.getGenericParameterTypes()[i]
									);
						}
					}

					invocation.setArguments(params);
					break;
				}
			}

			remoteInvocationResult = invokeAndCreateResult(invocation, getService());
			if (remoteInvocationResult.hasException()) {
				// Reflection wraps the service's exception, so the cause is the one thrown by the
				// service. A reflection error of its own, such as a missing method, has no cause and
				// is reported as it is.
				Throwable e = remoteInvocationResult.getException().getCause();
				if (e == null) {
					e = remoteInvocationResult.getException();
				}
                if(e instanceof ProcessException){
                	ProcessException subInfo = (ProcessException) e;
                	logger.debug("处理过程中抛出业务异常.");
                    // A business error becomes a plain Throwable whose message is
                    // 'errorCode-message'. For example, code E01 with message 'no stock' gives
                    // 'E01-no stock', which the producer channel splits at the first hyphen.
                    remoteInvocationResult.setException(new Throwable(subInfo.getErrorCode()+"-"+subInfo.getMessage()));
                }
                else
                {
					logger.error("消息消费过程中出现异常,由于通讯使用JSON格式，异常信息将以简报形式返回前端！",
							remoteInvocationResult.getException());
					// Any other error gets code 0 plus the exception's class name and message,
					// e.g. '0-java.lang.NullPointerException[null]'. The full exception is logged
					// above because only this summary goes back.
					remoteInvocationResult.setException(
							new Throwable("0-" + e.getClass().getCanonicalName() + "[" + e.getMessage() + "]"));
                }
			}
		}

		Address replyToAddress = message.getMessageProperties().getReplyToAddress();
		// Without a reply-to address, as with async or broadcast sends, the result is computed but
		// no reply is sent.
		if (replyToAddress != null) {
			// The value is replaced by its JSON text, which the client proxy rebuilds against the
			// method's return type.
			String data = KC.json.serializerNoNull(remoteInvocationResult.getValue()); 
			remoteInvocationResult.setValue(data);
			Message returnMessage = messageConverter.toMessage(remoteInvocationResult, new MessageProperties());
			returnMessage.getMessageProperties().getHeaders().put("position", "consumer");
			// Copying the correlation id lets the waiting sender match this reply to its request.
			returnMessage.getMessageProperties().setCorrelationId(message.getMessageProperties().getCorrelationId());

			getAmqpTemplate().send(replyToAddress.getExchangeName(), replyToAddress.getRoutingKey(), returnMessage);
		}
	}

	public void setIdentifierService(IdentifierService identifierService) {
		this.identifierService = identifierService;
	}
}
