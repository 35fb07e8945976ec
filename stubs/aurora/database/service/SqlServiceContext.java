// Stand-in for the host framework's SqlServiceContext: the request's connections, kept in its context.
package aurora.database.service;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import aurora.service.ServiceContext;
import uncertain.composite.CompositeMap;
import uncertain.ocm.IObjectRegistry;

public class SqlServiceContext extends ServiceContext {

	protected SqlServiceContext(CompositeMap context) {
		super(context);
	}

	public static SqlServiceContext createSqlServiceContext(CompositeMap context) {
		return new SqlServiceContext(context);
	}

	public Connection getNamedConnection(String name) {
		return (Connection) context.get("connection:" + name);
	}

	public void initConnection(IObjectRegistry registry, String name) throws SQLException {
		Connection conn = ((DataSource) registry.getInstanceOfType(DataSource.class)).getConnection();
		conn.setAutoCommit(false);
		context.put("connection:" + name, conn);
	}
}
