/*
 * RPC bean for the calling side; it adds a per-client call timeout that starts at 30000.
 */
package cn.valbetor.rpc.common;

public class RPCClientBean extends RPCBean {
    private long rpcTimeout = 30000;

    public long getRpcTimeout() {
        return rpcTimeout;
    }

    public void setRpcTimeout(long rpcTimeout) {
        this.rpcTimeout = rpcTimeout;
    }


}
