// Stand-in for the host framework's ProcedureRunner: runs entries in a request's context.
package uncertain.proc;

import uncertain.composite.CompositeMap;

public class ProcedureRunner {

	private final CompositeMap context;

	public ProcedureRunner(CompositeMap context) {
		this.context = context;
	}

	public CompositeMap getContext() {
		return context;
	}
}
