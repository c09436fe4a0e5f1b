package cn.valbetor.rpc.common;

/**
 * 服务解析接口
 */
public interface DestinationResolver {
    /**
     * 根据服务ID返回服务名
     * @param serviceId 服务类Service的ID
     * @return 服务名
     */
    String getServiceNameByKey(String serviceId);

    /**
     * 当前解析器是否支持该通信协议
     * @param protocol
     * @return
     */
    boolean isSupport(RPCProtocol protocol);

	/**
	 * Looks up a raw property value by key; the meaning of the key is left to the implementing
	 * resolver.
	 */
	String getPropertyByKey(String string);
}
