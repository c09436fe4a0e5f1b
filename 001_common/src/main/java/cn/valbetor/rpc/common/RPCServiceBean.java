/*
 * Adds the bean name of the implementing object to the settings shared with clients.
 */
package cn.valbetor.rpc.common;

public class RPCServiceBean extends RPCBean {
    /** 真正实现类的Bean名称 */
    private String service;

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }
}
