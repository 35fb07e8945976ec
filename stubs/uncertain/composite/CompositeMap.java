// Stand-in for the host framework's CompositeMap: a map of attributes with a name, a parent and named children.
package uncertain.composite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CompositeMap extends HashMap<String, Object> {

	private final String name;
	private CompositeMap parent;
	private final List<CompositeMap> children = new ArrayList<CompositeMap>();

	public CompositeMap(String name) {
		this.name = name;
	}

	public CompositeMap createChild(String name) {
		CompositeMap child = new CompositeMap(name);
		child.parent = this;
		children.add(child);
		return child;
	}

	public CompositeMap getChild(String name) {
		for (CompositeMap child : children)
			if (child.name.equals(name))
				return child;
		return null;
	}

	/** "/a/@x" starts at the root, "@x" and "a/@x" at this map; a last step without "@" gives the child map. */
	public Object getObject(String path) {
		CompositeMap map = this;
		if (path.startsWith("/")) {
			while (map.parent != null)
				map = map.parent;
			path = path.substring(1);
		}
		for (String step : path.split("/")) {
			if (step.startsWith("@"))
				return map.get(step.substring(1));
			map = map.getChild(step);
			if (map == null)
				return null;
		}
		return map;
	}
}
