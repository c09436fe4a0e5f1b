/*
 * Handles one typed request; getRequestClassType tells the dispatcher which class to parse into.
 */
package cn.valbetor.rpc.common.txn;

/**
 * 交易处理器，以Bean名称作为交易场景
 */
public interface IProcessor<T extends ReqInfo> {

	Object process(T req);

	Class<T> getRequestClassType();
}
