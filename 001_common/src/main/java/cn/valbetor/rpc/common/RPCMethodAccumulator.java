/*
 * Process-wide singleton map from a service ID to the method invocation that serves it. accumulate
 * rejects a second entry for the same ID with a RuntimeException, and getMethodInvocation returns
 * null for an unknown ID.
 */
package cn.valbetor.rpc.common;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class RPCMethodAccumulator {

    private static final RPCMethodAccumulator accumulator = new RPCMethodAccumulator();

    private RPCMethodAccumulator() {}

    private Map<String, RPCMethodInvocation> serviceMethodsInvokeMap = new HashMap<String, RPCMethodInvocation>();

    public static RPCMethodAccumulator getInstance() {
        return accumulator;
    }

    public void accumulate(String serviceId, RPCMethodInvocation methodInvoke) {
        if (serviceMethodsInvokeMap.containsKey(serviceId)) {
            throw new RuntimeException(MessageFormat.format("服务ID是{0}的服务已经被注册过了！", serviceId));
        }
        serviceMethodsInvokeMap.put(serviceId, methodInvoke);
    }

    public RPCMethodInvocation getMethodInvocation(String serviceId) {
        return serviceMethodsInvokeMap.get(serviceId);
    }

}
