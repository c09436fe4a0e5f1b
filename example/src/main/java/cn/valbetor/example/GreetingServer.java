/*
 * Example server: loading server.xml starts the service, and the shutdown hook closes the context
 * when the JVM stops. Joining the main thread on itself blocks forever, so the process keeps
 * serving calls.
 */
package cn.valbetor.example;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 示例服务端：启动后一直提供服务，直到进程被停止
 */
public class GreetingServer {

    private static final Logger logger = LoggerFactory.getLogger(GreetingServer.class);

    public static void main(String[] args) throws InterruptedException {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("server.xml");
        context.registerShutdownHook();
        logger.info("GreetingService is ready on the broker, waiting for calls (Ctrl+C to stop).");
        Thread.currentThread().join();
    }
}
