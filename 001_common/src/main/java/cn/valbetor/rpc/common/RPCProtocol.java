package cn.valbetor.rpc.common;

/**
 * Names must match the naming file exactly, because the protocol is parsed with valueOf.
 */
public enum RPCProtocol {
    /** 本地调用 */
    LOCAL,
    /** http调用 */
    HTTP,
    /** 消息队列调用 */
    MQ
}
