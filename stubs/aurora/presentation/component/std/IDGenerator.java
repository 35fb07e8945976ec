// Stand-in for the host framework's IDGenerator: a new unique id at each call.
package aurora.presentation.component.std;

import java.util.UUID;

public class IDGenerator {

	private static final IDGenerator INSTANCE = new IDGenerator();

	public static IDGenerator getInstance() {
		return INSTANCE;
	}

	public String generate() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
