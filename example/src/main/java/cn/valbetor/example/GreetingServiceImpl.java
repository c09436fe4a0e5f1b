/*
 * Builds the greeting on the server side, so greet("Ann") returns "Hello, Ann!".
 */
package cn.valbetor.example;

/**
 * 示例服务实现，运行在服务端
 */
public class GreetingServiceImpl implements GreetingService {

    @Override
    public String greet(String name) {
        return "Hello, " + name + "!";
    }
}
