// Stand-in for the host framework's DBUtil.
package aurora.database;

import java.sql.SQLException;
import java.sql.Statement;

public class DBUtil {

	public static void closeStatement(Statement statement) {
		if (statement != null)
			try {
				statement.close();
			} catch (SQLException e) {
				// ignored, as the host does
			}
	}
}
