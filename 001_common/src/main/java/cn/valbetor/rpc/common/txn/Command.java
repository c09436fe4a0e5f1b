/*
 * execute wraps a subclass's doExecute and returns its status unchanged. Only when trace logging
 * is on does it time the call in milliseconds and log the argument's class name,
 * getExecuteMethodName and the elapsed time.
 */
package cn.valbetor.rpc.common.txn;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Command<T> {

	private Logger logger = LoggerFactory.getLogger(getClass());

	public final IProcessFilter.ExecuteStatus execute(T t) {
		long startTime = 0;
		long endTime = 0;
		if (logger.isTraceEnabled()) {
			startTime = new Date().getTime();
		}
		IProcessFilter.ExecuteStatus value = doExecute(t);
		if (logger.isTraceEnabled()) {
			endTime = new Date().getTime();
			logger.trace("{}的{}方法处理时长为{}.", t.getClass().getSimpleName(),
					this.getExecuteMethodName(), endTime - startTime);
		}
		return value;
	}

	public abstract IProcessFilter.ExecuteStatus doExecute(T t);

	public abstract String getExecuteMethodName();

}
