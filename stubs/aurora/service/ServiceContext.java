// Stand-in for the host framework's ServiceContext: the request's context, with its model and parameter maps.
package aurora.service;

import uncertain.composite.CompositeMap;

public class ServiceContext {

	protected final CompositeMap context;

	protected ServiceContext(CompositeMap context) {
		this.context = context;
	}

	public static ServiceContext createServiceContext(CompositeMap context) {
		return new ServiceContext(context);
	}

	public CompositeMap getModel() {
		return getOrCreateChild("model");
	}

	public CompositeMap getParameter() {
		return getOrCreateChild("parameter");
	}

	private CompositeMap getOrCreateChild(String name) {
		CompositeMap child = context.getChild(name);
		return child != null ? child : context.createChild(name);
	}
}
