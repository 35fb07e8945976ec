// The start: does the host's part for one run of WordReplace. Arguments are name=value pairs:
// template, pkValue, fileName, sourceType and savePath set those attributes; any other name becomes a
// Parameter, JSON when its value starts with "{".
package aurora.plugin.word.replace;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.h2.jdbcx.JdbcDataSource;
import org.json.JSONObject;

import aurora.database.service.DatabaseServiceFactory;
import aurora.database.service.SqlServiceContext;
import aurora.javascript.NativeJavaObject;
import uncertain.composite.CompositeMap;
import uncertain.ocm.ObjectRegistryImpl;
import uncertain.proc.ProcedureRunner;

/**
 * Creates an H2 database, runs WordReplace once with attributes and parameters taken from the
 * command line, then prints every row of fnd_atm_attachment.
 */
public class WordReplaceExample {

	public static void main(String[] args) throws Exception {
		JdbcDataSource dataSource = new JdbcDataSource();
		// The db.url system property picks the database; without it, H2 keeps a file database
		// under ./target/wordreplace, so rows from earlier runs stay and are printed too.
		dataSource.setURL(System.getProperty("db.url", "jdbc:h2:./target/wordreplace"));
		try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement()) {
			// The whole classpath script goes to one execute call before the run, so the table
			// read at the end exists.
			st.execute(new String(WordReplaceExample.class.getResourceAsStream("/fnd_atm_attachment.sql")
					.readAllBytes(), StandardCharsets.UTF_8));
		}
		ObjectRegistryImpl registry = new ObjectRegistryImpl();
		// The data source is registered so that a lookup by type DataSource finds it when a
		// connection is opened for the run.
		registry.registerInstance(dataSource);
		registry.registerInstance(new DatabaseServiceFactory(registry));

		// The model and parameter maps filled below are children of this context, which the
		// ProcedureRunner hands to WordReplace.
		CompositeMap context = new CompositeMap("context");
		SqlServiceContext service = SqlServiceContext.createSqlServiceContext(context);
		WordReplace wordReplace = new WordReplace(registry);
		List<Parameter> parameters = new ArrayList<Parameter>();
		for (String arg : args) {
			// The name ends at the first '=': "a=b=c" gives name "a" and value "b=c"; an argument
			// with no '=' makes indexOf return -1, and substring then throws.
			String name = arg.substring(0, arg.indexOf('='));
			String value = arg.substring(name.length() + 1);
			// A known attribute name is consumed here; continue moves to the next argument, so it
			// never becomes a Parameter.
			switch (name) {
			case "template": wordReplace.setTemplate(value); continue;
			case "pkValue": wordReplace.setPkValue(value); continue;
			case "fileName": wordReplace.setFileName(value); continue;
			case "sourceType": wordReplace.setSourceType(value); continue;
			case "savePath": wordReplace.setSavePath(value); continue;
			}
			Parameter parameter = new Parameter();
			parameter.setName(name);
			// order={"qty":2} puts the parsed JSONObject, wrapped, into the model as "order", and
			// the parameter's value is the path "/model/@order" with JSONFlag "Y".
			if (value.startsWith("{")) {
				service.getModel().put(name, new NativeJavaObject(new JSONObject(value)));
				parameter.setValue("/model/@" + name);
				parameter.setJSONFlag("Y");
			} else {
				// customer=ACME stores ACME in the parameter map, and the parameter's value
				// becomes the template "${/parameter/@customer}", which resolves back to it.
				service.getParameter().put(name, value);
				parameter.setValue("${/parameter/@" + name + "}");
			}
			parameters.add(parameter);
		}
		wordReplace.setParameters(parameters.toArray(new Parameter[0]));
		try {
			wordReplace.run(new ProcedureRunner(context));
		} finally {
			// A connection the run opened stays in the context under the null name; closing it in
			// finally also happens when run throws, and it is null if none was opened.
			Connection conn = service.getNamedConnection(null);
			if (conn != null)
				conn.close();
		}

		// A separate connection reads the table after the run and prints each row as lowercase
		// column label, '=', and value, with pairs joined by ", ".
		try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("select * from fnd_atm_attachment order by attachment_id")) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
					row.append(c > 1 ? ", " : "").append(rs.getMetaData().getColumnLabel(c).toLowerCase())
							.append('=').append(rs.getObject(c));
				System.out.println(row);
			}
		}
	}
}
