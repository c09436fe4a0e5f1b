package cn.valbetor.rpc.common.txn;

/**
 * 交易请求的基类
 */
public class ReqInfo {
}
