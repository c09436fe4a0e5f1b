package cn.valbetor.rpc.common;

import cn.valbetor.common.exception.ProcessException;

/**
 * A transport used by clients to ship a call body to a remote destination and return whatever that
 * destination answers.
 */
public interface ITransmissionChannel {
    /**
     * 发送数据
     * @param bean  当前对应的服务提供者配置项
     * @param serviceName 服务名
     * @param methodName 方法名
     * @param body  消息体
     * @param timeout 当前服务调用超时时间
     * @return  返回的对象,类型由通信的目的地决定
     * @throws ProcessException 
     */
    Object send(RPCBean bean, String serviceName, String methodName, Object body, long timeout) throws ProcessException;

    /**
     * 当前通信通道是否支持该服务对应模式
     * @param bean
     * @return
     */
    boolean isSupport(RPCBean bean);

    /**
     * Builds the outgoing request body from the invocation and its string arguments, in the form
     * this channel's send expects.
     */
    Object transeforRequestBody(RPCMethodInvocation methodInvocation, String[] inArgs);
}
