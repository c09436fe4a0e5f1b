/*
 * Filter over a context T: it returns a status after processing, receives ProcessException
 * failures, and reports a position and a group name.
 */
package cn.valbetor.rpc.common.txn;

import cn.valbetor.common.exception.ProcessException;

/**
 * 交易处理过滤器
 */
public interface IProcessFilter<T> {

	/**
	 * 过滤器处理后的走向
	 */
	enum ExecuteStatus {
		CONTINUE
	}

	ExecuteStatus afterProcessFilter(T context);

	void exception(T context, ProcessException e);

	int position();

	String transactionalGroup();
}
