// Stand-in for the host framework's object registry: the registered instances, found by type.
package uncertain.ocm;

import java.util.ArrayList;
import java.util.List;

public class ObjectRegistryImpl implements IObjectRegistry {

	private final List<Object> instances = new ArrayList<Object>();

	public void registerInstance(Object instance) {
		instances.add(instance);
	}

	public Object getInstanceOfType(Class<?> type) {
		for (Object instance : instances)
			if (type.isInstance(instance))
				return instance;
		return null;
	}
}
