// Stand-in for the host framework's DatabaseServiceFactory: hands out the models' services.
package aurora.database.service;

import uncertain.composite.CompositeMap;
import uncertain.ocm.IObjectRegistry;

public class DatabaseServiceFactory {

	private final IObjectRegistry registry;

	public DatabaseServiceFactory(IObjectRegistry registry) {
		this.registry = registry;
	}

	public BusinessModelService getModelService(String name, CompositeMap context) {
		return new BusinessModelService(registry, name, context);
	}
}
