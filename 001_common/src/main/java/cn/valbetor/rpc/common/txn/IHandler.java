package cn.valbetor.rpc.common.txn;

/**
 * 交易处理入口
 */
public interface IHandler {

	/**
	 * @param sceneryId 交易场景，即处理器的Bean名称
	 * @param req JSON请求报文
	 * @return JSON响应报文
	 */
	String handler(String sceneryId, String req);
}
