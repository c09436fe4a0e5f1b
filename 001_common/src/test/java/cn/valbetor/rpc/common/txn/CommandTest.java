/*
 * Checks that Command.execute returns whatever doExecute returns: null for the input "stop", and
 * the filter's status for any other input.
 */
package cn.valbetor.rpc.common.txn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CommandTest {

	@Test
	public void executeReturnsWhatDoExecuteDecides() {
		// An anonymous subclass with no overrides, so afterProcessFilter comes from
		// AbstractProcessFilter itself; the test expects it to return CONTINUE.
		final AbstractProcessFilter<String> filter = new AbstractProcessFilter<String>() {
		};
		Command<String> command = new Command<String>() {
			@Override
			public IProcessFilter.ExecuteStatus doExecute(String t) {
				return "stop".equals(t) ? null : filter.afterProcessFilter(t);
			}

			@Override
			public String getExecuteMethodName() {
				return "afterProcessFilter";
			}
		};
		assertEquals(IProcessFilter.ExecuteStatus.CONTINUE, command.execute("go"));
		assertNull(command.execute("stop"));
	}
}
