/*
 * Launches two EchoServer child JVMs with this test's classpath, each writing its combined output
 * to a temp file. It waits until both print READY and then loads the client context. The tests
 * call through proxy beans configured in different ways: synchronous typed calls, error
 * propagation, a timeout with no listener, an asynchronous call, a broadcast to both servers, and
 * thread-context propagation. Server-side effects are checked by polling the output files with
 * printed.
 */
package cn.valbetor.rpc.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.valbetor.common.KC;
import cn.valbetor.common.exception.ProcessException;
import cn.valbetor.rpc.common.RPCClientBean;
import cn.valbetor.rpc.mq.EchoService.Item;
import cn.valbetor.rpc.mq.config.MQBeanRegister;
import cn.valbetor.rpc.mq.producer.MQTransmissionChannel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.remoting.support.RemoteInvocation;

/**
 * 客户端在本进程，服务端是两个子进程（EchoServer），经本机的RabbitMQ调用
 */
public class RemoteCallTest {

    private static final List<Process> servers = new ArrayList<Process>();

    private static final List<File> outputs = new ArrayList<File>();

    private static GenericXmlApplicationContext context;

    @BeforeClass
    public static void start() throws Exception {
        // Using the running JVM's own java binary and classpath gives the children the same
        // classes and XML resources as this test.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        for (int i = 0; i < 2; i++) {
            File output = File.createTempFile("echo-server", ".log");
            output.deleteOnExit();
            outputs.add(output);
            // stderr is merged into the same file, so a failed start leaves its errors in a file
            // whose path the assertion message prints.
            servers.add(new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), EchoServer.class.getName())
                    .redirectErrorStream(true).redirectOutput(output).start());
        }
        assertTrue("EchoServer did not start: " + outputs, printed(EchoServer.READY, 2));
        context = new GenericXmlApplicationContext("classpath:echo-client.xml");
    }

    @AfterClass
    public static void stop() {
        // The context is null if start failed before creating it; the child processes are
        // destroyed either way.
        if (context != null) {
            context.close();
        }
        for (Process server : servers) {
            server.destroy();
        }
    }

    @Before
    public void clearThread() {
        // Every test runs on the JUnit thread, so values set by one test, or a txn id filled in
        // during a call, would otherwise carry over into the next test.
        KC.threadLocal.clear();
    }

    @Test
    public void syncCallsReturnTypedValues() {
        EchoService echo = context.getBean("echo", EchoService.class);
        // Item values and a List<Item> come back as typed objects, not maps, so the generic return
        // type survives the round trip.
        assertEquals("Hello, Ann", echo.hello("Ann"));
        Item doubled = echo.item(new Item("pen", 2));
        assertEquals("pen", doubled.name);
        assertEquals(4, doubled.qty);
        List<Item> reversed = echo.items(Arrays.asList(new Item("pen", 1), new Item("ink", 2)));
        assertEquals("ink", reversed.get(0).name);
        assertEquals(1, reversed.get(1).qty);
    }

    @Test
    public void serviceExceptionsReachTheCaller() {
        EchoService echo = context.getBean("echo", EchoService.class);
        ProcessException e = callFails(echo, "bad");
        assertEquals("E01", e.getErrorCode());
        assertEquals("bad input", e.getMessage());
        // A non-business exception reaches the caller as a ProcessException with code "0".
        assertEquals("0", callFails(echo, "boom").getErrorCode());

        // 服务接口中没有的方法：反射错误没有cause，仍须回复错误
        RPCClientBean caller = new RPCClientBean();
        caller.put("exchangeName", MQBeanRegister.DEFAULT_DIRECT_EXCHANGE_NAME);
        RemoteInvocation missing = new RemoteInvocation();
        missing.setMethodName("missing");
        missing.setArguments(new String[0]);
        try {
            context.getBean(MQTransmissionChannel.class).send(caller, "echo", null, missing, -1L);
            fail("a call to a missing method returned");
        } catch (ProcessException expected) {
            assertEquals("0", expected.getErrorCode());
        }
    }

    @Test
    public void serviceNotRunningTimesOut() {
        try {
            // No service listens for nobodyEcho, so the call is expected to end with error code
            // TIMEOUT rather than block.
            context.getBean("nobodyEcho", EchoService.class).hello("Ann");
            fail("a call without a service returned");
        } catch (ProcessException e) {
            assertEquals("TIMEOUT", e.getErrorCode());
        }
    }

    @Test
    public void asyncCallReturnsAtOnceAndRuns() throws Exception {
        // A random name makes the expected output line unique, so output from another test or an
        // earlier call cannot satisfy the check.
        String name = UUID.randomUUID().toString();
        // The asynchronous proxy returns null at once; printed then waits for one server to log
        // the call.
        assertNull(context.getBean("asyncEcho", EchoService.class).hello(name));
        assertTrue(printed("hello " + name, 1));
    }

    @Test
    public void broadcastReachesEveryServerProcess() throws Exception {
        String name = UUID.randomUUID().toString();
        assertNull(context.getBean("castEcho", EchoService.class).hello(name));
        // The line must appear in both output files, which shows that each server process received
        // its own copy of the call.
        assertTrue(printed("hello " + name, 2));
    }

    @Test
    public void callerContextReachesTheService() {
        EchoService echo = context.getBean("echo", EchoService.class);
        KC.threadLocal.setUserName("ann");
        KC.threadLocal.setUserId("u1");
        KC.threadLocal.setLoginId("l1");
        KC.threadLocal.setTxnId("T1");
        // With no org set, the service is expected to see org001, a default supplied when the
        // caller set none; once the caller sets an org, that value is used instead.
        assertEquals("org001|ann|u1|l1|T1", echo.whoAmI());
        KC.threadLocal.setCurrentOrg("org9");
        assertEquals("org9|ann|u1|l1|T1", echo.whoAmI());
    }

    @Test
    public void callerWithoutTxnIdGetsOneTheServiceSees() {
        // No txn id is set before the call. Afterwards the caller's thread holds one, and the
        // service reported that same value.
        String seen = context.getBean("echo", EchoService.class).whoAmI();
        assertNotNull(KC.threadLocal.getTxnId());
        assertTrue(seen.endsWith("|" + KC.threadLocal.getTxnId()));
    }

    private static ProcessException callFails(EchoService echo, String input) {
        try {
            echo.check(input);
        } catch (ProcessException e) {
            return e;
        }
        fail("check(" + input + ") returned");
        return null;
    }

    /** 等待至少processes个子进程的输出中出现该文本 */
    private static boolean printed(String text, int processes) throws Exception {
        // Runs up to 300 rounds at 100 ms intervals, about 30 seconds. Each round rereads every
        // output file in full and counts the files that contain the text, so printed(READY, 2)
        // succeeds only once both servers have started.
        for (int i = 0; i < 300; i++) {
            int count = 0;
            for (File output : outputs) {
                if (new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8).contains(text)) {
                    count++;
                }
            }
            if (count >= processes) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
