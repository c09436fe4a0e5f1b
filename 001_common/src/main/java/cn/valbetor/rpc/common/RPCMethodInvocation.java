/*
 * Holds what is needed to call one exposed service method: the service bean ID, the reflective
 * Method, the RPC bean it came from, and a proxy flag that defaults to false.
 */
package cn.valbetor.rpc.common;

import java.lang.reflect.Method;

/**
 * 面向服务暴露类的方法调用
 */
public class RPCMethodInvocation {
    private boolean proxy;

    /** 服务Bean的ID */
    private String serviceBeanId;

    /** 真正调用方法 */
    private Method callMethod;

    /** 方法参数个数 */
    private int paramCount;

    /** 原始注册bean */
    private RPCBean rpcBean;

    public RPCMethodInvocation(String serviceBeanId, Method callMethod, RPCBean rpcBean) {
        super();
        this.serviceBeanId = serviceBeanId;
        this.callMethod = callMethod;
        // paramCount is derived once here, for example 2 for a method taking (String, int).
        // setCallMethod leaves paramCount as it was.
        this.paramCount = callMethod.getParameterTypes().length;
        this.rpcBean = rpcBean;
    }

    public String getServiceBeanId() {
        return serviceBeanId;
    }

    public void setServiceBeanId(String serviceBeanId) {
        this.serviceBeanId = serviceBeanId;
    }

    public Method getCallMethod() {
        return callMethod;
    }

    public void setCallMethod(Method callMethod) {
        this.callMethod = callMethod;
    }

    public int getParamCount() {
        return paramCount;
    }

    public void setParamCount(int paramCount) {
        this.paramCount = paramCount;
    }

    public boolean isProxy() {
        return proxy;
    }

    public void setProxy(boolean proxy) {
        this.proxy = proxy;
    }

    public RPCBean getRpcBean() {
        return rpcBean;
    }

    public void setRpcBean(RPCBean rpcBean) {
        this.rpcBean = rpcBean;
    }

}
