/*
 * Example client that loads client.xml, gets the greetingService proxy, and prints one reply per
 * command-line argument. Try-with-resources closes the context afterwards, so with no arguments it
 * just starts and closes.
 */
package cn.valbetor.example;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 示例客户端：每个命令行参数调用一次远程服务，每个应答打印一行
 */
public class GreetingClient {

    public static void main(String[] args) {
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("client.xml")) {
            GreetingService greetingService = context.getBean("greetingService", GreetingService.class);
            for (String name : args) {
                System.out.println(greetingService.greet(name));
            }
        }
    }
}
