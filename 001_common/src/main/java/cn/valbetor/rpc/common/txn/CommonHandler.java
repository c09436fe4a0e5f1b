/*
 * Turns a JSON request for a scenery id into a JSON response by calling the matching processor.
 * afterPropertiesSet fills txnProcessors from the application context that setApplicationContext
 * stored earlier. handler then looks up the processor, finds its public process(ReqInfo) method by
 * reflection, reads req into the processor's request class, invokes the method and serializes the
 * result. Errors surface as ProcessException: E_010 for an unknown scene, E_001 for unreadable
 * input and E_998 for other failures.
 */
package cn.valbetor.rpc.common.txn;

import cn.valbetor.common.KC;
import cn.valbetor.common.exception.ProcessException;
import cn.valbetor.rpc.common.RPCContants;

import com.fasterxml.jackson.databind.exc.InvalidFormatException;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("commonTxnHandler")
public class CommonHandler implements IHandler, InitializingBean,
		ApplicationContextAware {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	protected Map<String, IProcessor> txnProcessors;

	protected ApplicationContext applicationContext;

	@Override
	public String handler(String sceneryId, String req) {
		String serviceId = KC.threadLocal.getProperties(RPCContants.SERVICE_ID);
		logger.debug("收到请求报文,serviceId[{}],sceneryId[{}],报文内容:{}", serviceId,
				sceneryId, req);

		Object request = null;
		Object rsp = null;

		// Keys are bean names, so sceneryId must equal the processor's bean name.
		IProcessor processor = txnProcessors.get(sceneryId);
		if (processor == null) {
			throw new ProcessException("E_010", "不支持该交易服务！");
		}

		Method method = null;
		try {
			method = processor.getClass().getMethod("process", ReqInfo.class);
		} catch (NoSuchMethodException e) {
			throw new ProcessException("E_010", "不支持该交易场景(1)！");
		} catch (SecurityException e) {
			throw new ProcessException("E_010", "不支持该交易场景(2)！");
		}

		/**
		 * 解析服务请求
		 */
		try {
			// A blank or null req throws inside this try, so the catch below turns it into E_001,
			// not E_010.
			if (!StringUtils.hasText(req)
					|| method.getParameterTypes().length != 1) {
				throw new ProcessException("E_010", "不支持该交易场景(3)！");
			} else {
				request = KC.json.reSerializerNoNull(req,
						processor.getRequestClassType());
			}
		} catch (Exception e) {
			if (e.getCause() instanceof InvalidFormatException) {
				InvalidFormatException ife = (InvalidFormatException) e
						.getCause();
				throw new ProcessException("E_001", "报文解析出错！"
						+ ife.getOriginalMessage());
			}
			logger.warn("报文解析出错！", e);
			throw new ProcessException("E_001", "报文解析出错！");
		}

		/**
		 * 服务处理
		 */
		try {

			// Method.invoke wraps anything thrown by process in an InvocationTargetException,
			// which is why the general catch unwraps getCause to rethrow a processor's own
			// ProcessException.
			rsp = method.invoke(processor, request);

			/**
			 * 返回处理结果
			 */
			String value = KC.json.serializerNoNull(rsp);
			logger.debug("返回处理结果,报文内容:{}", value);
			return value;

		} catch (ProcessException e) {
			logger.debug("交易处理中断,中断原因:{}-{}", e.getErrorCode(), e.getMessage());
			throw e;
		} catch (Exception e) {
			Throwable ex = e.getCause();
			if (ex instanceof ProcessException) {
				throw (ProcessException) ex;
			}
			logger.error("交易处理出错！", e);
			throw new ProcessException("E_998", "系统处理错误！");
		}
	}

	/**
	 * Hook for subclasses to collect other processor types; a bean whose name matches one from an
	 * earlier type overwrites it in the map.
	 */
	public Class<IProcessor>[] getTxnProcessorType() {
		return new Class[] { IProcessor.class };
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Built once at initialization, so processors registered afterwards are not picked up.
		this.txnProcessors = new HashMap<String, IProcessor>();
		for (Class<IProcessor> clazz : getTxnProcessorType()) {
			txnProcessors.putAll(applicationContext.getBeansOfType(clazz));
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}

}
