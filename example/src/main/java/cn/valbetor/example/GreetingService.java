/*
 * Contract shared by the example client's proxy and the server's implementation.
 */
package cn.valbetor.example;

/**
 * 示例服务接口
 */
public interface GreetingService {

    String greet(String name);
}
