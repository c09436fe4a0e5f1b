/*
 * Server run as a child process by the remote-call tests. main loads the server XML context,
 * prints READY, and then blocks forever by joining its own thread, so only destroy or a signal
 * ends it; the shutdown hook then closes the context. Impl is the EchoService behind the queue,
 * and its printed lines let the parent process confirm that calls arrived.
 */
package cn.valbetor.rpc.mq;

import cn.valbetor.common.KC;
import cn.valbetor.common.exception.ProcessException;

import java.util.Collections;
import java.util.List;

import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * 测试用服务端，在子进程中运行：提供EchoService，打印就绪标记后一直运行
 */
public class EchoServer {

    /**
     * The parent process searches the child's output file for this exact text, using this same
     * constant.
     */
    public static final String READY = "EchoServer ready";

    public static class Impl implements EchoService {

        @Override
        public String hello(String name) {
            System.out.println("hello " + name);
            return "Hello, " + name;
        }

        @Override
        public Item item(Item item) {
            return new Item(item.name, item.qty * 2);
        }

        @Override
        public List<Item> items(List<Item> items) {
            // Reverses the received list in place and returns it, so [pen, ink] comes back as
            // [ink, pen].
            Collections.reverse(items);
            return items;
        }

        @Override
        public String check(String input) {
            if ("bad".equals(input)) {
                throw new ProcessException("E01", "bad input");
            }
            // Any input other than "bad" raises a non-business exception, which the tests expect
            // to arrive with error code "0".
            throw new IllegalStateException(input);
        }

        @Override
        public String whoAmI() {
            return KC.threadLocal.getCurrentOrg() + "|" + KC.threadLocal.getUserName() + "|" + KC.threadLocal.getUserId()
                    + "|" + KC.threadLocal.getLoginId() + "|" + KC.threadLocal.getTxnId();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        new GenericXmlApplicationContext("classpath:echo-server.xml").registerShutdownHook();
        System.out.println(READY);
        Thread.currentThread().join();
    }
}
