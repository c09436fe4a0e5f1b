/*
 * Plain configuration holder shared by service and client definitions. It holds identity (unique
 * name, exposed interface, generated bean name), transport choices that default to MQ and SYNC, a
 * message-logging flag, and a string map of extra attributes. The attribute map is reachable only
 * through put and get; it is never handed out as a whole.
 */
package cn.valbetor.rpc.common;

import java.util.HashMap;
import java.util.Map;

/**
 * RPC服务端与客户端的公共配置项
 */
public class RPCBean {
    /** 服务的唯一名称 */
    private String uniqueName;

    /** 对外显示的接口 */
    private Class<?> serviceInterface;

    /** 通信协议 */
    private RPCProtocol protocol = RPCProtocol.MQ;

    /** 通信特征 */
    private RPCMode mode = RPCMode.SYNC;

    /** 服务名，作为生成的Bean的ID */
    private String serviceName;

    /** 是否打印消息日志 */
    private boolean msgPrint = false;

    /** 注册器使用的附加属性 */
    private Map<String, String> attributes = new HashMap<String, String>();

    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public Class<?> getServiceInterface() {
        return serviceInterface;
    }

    public void setServiceInterface(Class<?> serviceInterface) {
        this.serviceInterface = serviceInterface;
    }

    public RPCProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(RPCProtocol protocol) {
        this.protocol = protocol;
    }

    public RPCMode getMode() {
        return mode;
    }

    public void setMode(RPCMode mode) {
        this.mode = mode;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Returns the primitive flag, which is false unless it was set.
     */
    public boolean getMsgPrint() {
        return msgPrint;
    }

    public void setMsgPrint(boolean msgPrint) {
        this.msgPrint = msgPrint;
    }

    /**
     * Overwrites any earlier value stored under the same key; get returns null for a key that was
     * never put.
     */
    public void put(String key, String value) {
        attributes.put(key, value);
    }

    public String get(String key) {
        return attributes.get(key);
    }
}
