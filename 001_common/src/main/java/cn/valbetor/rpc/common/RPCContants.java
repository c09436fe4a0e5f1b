/*
 * Shared string keys and values. The namingMap properties bean is looked up by
 * BEAN_NAMING_FILE_NAME, and each suffix is appended to a bean's unique name; for example,
 * orderService plus MOCK gives orderService.mock.
 */
package cn.valbetor.rpc.common;

public class RPCContants {
    public static final String SERVICE_ID = "_serviceId";
    public static final String SCENERY_ID = "_sceneryId";
    public static final String DEFAULT_CHARSET = "UTF-8";
    public static final String INNER_METHOD_INVOKE = "_innerRPC";
    public static final String BEAN_NAMING_FILE_NAME = "namingMap";
    public static final String SERVICE_PROTOCOL = ".server.protocol";
    public static final String CLIENT_PROTOCOL = ".client.protocol";
    public static final String ENVIRONMENT_BEAN_NAME = "env";
    public static final String MOCK = ".mock";
    public static final String TRUE = "TRUE";


}
