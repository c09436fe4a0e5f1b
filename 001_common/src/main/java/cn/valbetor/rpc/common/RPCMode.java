/*
 * Communication style of an RPC bean; desc returns a Chinese label that is used in registration
 * log messages.
 */
package cn.valbetor.rpc.common;

public enum RPCMode {

    SYNC("同步"), ASYNC("异步"), BROADCAST("广播");

    private String desc;

    private RPCMode(String desc) {
        this.desc = desc;
    }

    public String desc() {
        return this.desc;
    }

}
