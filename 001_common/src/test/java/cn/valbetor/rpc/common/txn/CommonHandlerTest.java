/*
 * Runs CommonHandler in a small Spring context that holds one processor bean named greet, and
 * drives it through the IHandler registered as commonTxnHandler. The scenery id selects the
 * processor by bean name. The request JSON is parsed into that processor's request class, and the
 * processor's result is written back as JSON. Failures are expected as ProcessException with these
 * codes: E_010 for an unknown scenery, E_001 for an unparsable body, the processor's own code when
 * it throws ProcessException, and E_998 for any other exception.
 */
package cn.valbetor.rpc.common.txn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.valbetor.common.exception.ProcessException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class CommonHandlerTest {

	public static class GreetReq extends ReqInfo {
		public String name;
		public int age;
	}

	public static class GreetRsp {
		public String text;
		public String note;
	}

	public static class GreetProcessor implements IProcessor<GreetReq> {
		@Override
		public Object process(GreetReq req) {
			if ("bad".equals(req.name)) {
				throw new ProcessException("B01", "bad name");
			}
			if ("boom".equals(req.name)) {
				throw new IllegalStateException("boom");
			}
			GreetRsp rsp = new GreetRsp();
			rsp.text = "Hi " + req.name + ", " + req.age;
			return rsp;
		}

		@Override
		public Class<GreetReq> getRequestClassType() {
			return GreetReq.class;
		}
	}

	private static AnnotationConfigApplicationContext context;

	private static IHandler handler;

	@BeforeClass
	public static void start() {
		context = new AnnotationConfigApplicationContext();
		context.register(CommonHandler.class);
		context.registerBean("greet", GreetProcessor.class);
		context.refresh();
		handler = context.getBean("commonTxnHandler", IHandler.class);
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	@Test
	public void dispatchesJsonToTheProcessorOfTheScenery() {
		// The unknown field extra is ignored on input, and the null note field is left out of the
		// response.
		assertEquals("{\"text\":\"Hi Ann, 30\"}", handler.handler("greet", "{\"name\":\"Ann\",\"age\":30,\"extra\":1}"));
	}

	@Test
	public void refusesUnknownSceneriesAndBadBodies() {
		assertCode("E_010", "nothing", "{}");
		assertCode("E_001", "greet", "{\"name\":");
		assertCode("E_001", "greet", " ");
		// A field with the wrong type also gives E_001, and the message is expected to quote the
		// offending value.
		assertTrue(assertCode("E_001", "greet", "{\"age\":\"old\"}").getMessage().contains("\"old\""));
	}

	@Test
	public void passesProcessExceptionsOnAndHidesOthers() {
		assertEquals("bad name", assertCode("B01", "greet", "{\"name\":\"bad\"}").getMessage());
		assertCode("E_998", "greet", "{\"name\":\"boom\"}");
	}

	/**
	 * Returns the caught exception so the caller can check its message; fail is reached only when
	 * the handler returns normally.
	 */
	private static ProcessException assertCode(String code, String sceneryId, String req) {
		try {
			handler.handler(sceneryId, req);
		} catch (ProcessException e) {
			assertEquals(code, e.getErrorCode());
			return e;
		}
		fail("no ProcessException for " + req);
		return null;
	}
}
