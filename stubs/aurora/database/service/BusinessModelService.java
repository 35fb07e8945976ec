// Stand-in for the host framework's BusinessModelService: a model "a.b" is the resource a/b.bm, whose
// text is SQL; statements split on ";", each ${@name} bound from the parameter map, and a query's
// first row put into that map.
package aurora.database.service;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import aurora.database.DBUtil;
import uncertain.composite.CompositeMap;
import uncertain.ocm.IObjectRegistry;

public class BusinessModelService {

	private static final Pattern PARAMETER = Pattern.compile("\\$\\{@([^}]*)\\}");

	private final IObjectRegistry registry;
	private final String name;
	private final CompositeMap context;

	BusinessModelService(IObjectRegistry registry, String name, CompositeMap context) {
		this.registry = registry;
		this.name = name;
		this.context = context;
	}

	public void execute(CompositeMap parameters) throws Exception {
		SqlServiceContext sqlServiceContext = SqlServiceContext.createSqlServiceContext(context);
		if (parameters == null)
			parameters = sqlServiceContext.getParameter();
		String text;
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(name.replace('.', '/') + ".bm")) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Connection conn = sqlServiceContext.getNamedConnection(null);
		if (conn == null) {
			sqlServiceContext.initConnection(registry, null);
			conn = sqlServiceContext.getNamedConnection(null);
		}
		for (String statement : text.split(";")) {
			if (statement.isBlank())
				continue;
			List<String> names = new ArrayList<String>();
			Matcher matcher = PARAMETER.matcher(statement);
			while (matcher.find())
				names.add(matcher.group(1));
			PreparedStatement pst = conn.prepareStatement(matcher.replaceAll("?"));
			try {
				for (int i = 0; i < names.size(); i++)
					pst.setObject(i + 1, parameters.get(names.get(i)));
				if (pst.execute()) {
					ResultSet rs = pst.getResultSet();
					ResultSetMetaData meta = rs.getMetaData();
					if (rs.next())
						for (int c = 1; c <= meta.getColumnCount(); c++)
							parameters.put(meta.getColumnLabel(c).toLowerCase(), rs.getObject(c));
				}
			} finally {
				DBUtil.closeStatement(pst);
			}
		}
	}
}
