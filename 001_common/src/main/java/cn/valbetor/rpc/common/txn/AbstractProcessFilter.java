/*
 * Base filter whose after-step always returns CONTINUE and whose exception hook does nothing, so
 * subclasses override only what they need. position and transactionalGroup are plain settable
 * properties: position is 0 and the group is null until set.
 */
package cn.valbetor.rpc.common.txn;

import cn.valbetor.common.exception.ProcessException;

public abstract class AbstractProcessFilter<T> implements IProcessFilter<T> {
	private int position;

	private String transactionalGroup;

	@Override
	public IProcessFilter.ExecuteStatus afterProcessFilter(T context) {
		return IProcessFilter.ExecuteStatus.CONTINUE;
	}

	@Override
	public void exception(T context, ProcessException e) {

	}

	@Override
	public int position() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public String transactionalGroup() {
		return transactionalGroup;
	}

	public void setTransactionalGroup(String transactionalGroup) {
		this.transactionalGroup = transactionalGroup;
	}

}
