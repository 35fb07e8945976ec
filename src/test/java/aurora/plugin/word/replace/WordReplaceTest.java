/*
 * Tests WordReplace end to end on an in-memory H2 database that is new for each test and loaded
 * from fnd_atm_attachment.sql. Each test writes a template .docx with POI into a temporary folder
 * and puts values into the context's model or parameter map. It then runs the plug-in with a
 * ProcedureRunner on that context and reads back the stored document through the file_path
 * recorded in the attachment table. setUp fixes pkValue 7, fileName contract.docx and the
 * temporary folder as save path. After each test, the connection the run left in the context is
 * closed.
 */
package aurora.plugin.word.replace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.h2.jdbcx.JdbcDataSource;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import aurora.database.service.DatabaseServiceFactory;
import aurora.database.service.SqlServiceContext;
import aurora.javascript.NativeJavaObject;
import aurora.service.ServiceContext;
import uncertain.composite.CompositeMap;
import uncertain.ocm.ObjectRegistryImpl;
import uncertain.proc.ProcedureRunner;

public class WordReplaceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final JdbcDataSource dataSource = new JdbcDataSource();
	private final ObjectRegistryImpl registry = new ObjectRegistryImpl();
	/**
	 * Not final, because the reuse test swaps in a fresh context to act as a second request.
	 */
	private CompositeMap context = new CompositeMap("context");
	private WordReplace wordReplace;

	@Before
	public void setUp() throws Exception {
		// A random database name keeps tests apart, and DB_CLOSE_DELAY=-1 keeps the in-memory
		// database alive after each query closes its connection.
		dataSource.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
		query(new String(getClass().getResourceAsStream("/fnd_atm_attachment.sql").readAllBytes(),
				StandardCharsets.UTF_8));
		registry.registerInstance(dataSource);
		registry.registerInstance(new DatabaseServiceFactory(registry));
		wordReplace = new WordReplace(registry);
		wordReplace.setPkValue("7");
		wordReplace.setFileName("contract.docx");
		wordReplace.setSavePath(folder.getRoot().getPath());
	}

	@After
	public void closeConnection() throws Exception {
		// Called after every test and also directly by the reuse test; the connection is null when
		// nothing opened one.
		Connection conn = SqlServiceContext.createSqlServiceContext(context).getNamedConnection(null);
		if (conn != null)
			conn.close();
	}

	/** Runs the SQL on its own connection and returns the first row's first column, if any. */
	private Object query(String sql) throws Exception {
		try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement()) {
			// execute returns false for scripts and updates, which have no result set.
			if (!st.execute(sql))
				return null;
			ResultSet rs = st.getResultSet();
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/** Writes a template of this paragraph, and of one table row of the given cells, if any. */
	private void template(String paragraph, String... cells) throws Exception {
		XWPFDocument document = new XWPFDocument();
		document.createParagraph().createRun().setText(paragraph);
		if (cells.length > 0) {
			// A one-row table whose cells each hold one placeholder; the table test expects this
			// single row to expand into one row per JSON entry.
			XWPFTableRow row = document.createTable(1, cells.length).getRow(0);
			for (int i = 0; i < cells.length; i++)
				row.getCell(i).setText(cells[i]);
		}
		File file = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			document.write(out);
		}
		wordReplace.setTemplate(file.getPath());
	}

	private static Parameter parameter(String name, String value, String flag) {
		Parameter parameter = new Parameter();
		parameter.setName(name);
		parameter.setValue(value);
		parameter.setJSONFlag(flag);
		return parameter;
	}

	/** Runs the plug-in as the host does and returns the text of the stored document. */
	private String run(Parameter... parameters) throws Exception {
		wordReplace.setParameters(parameters);
		wordReplace.run(new ProcedureRunner(context));
		// query reads only the first row's path, so this assumes the run left a single attachment
		// row.
		try (FileInputStream in = new FileInputStream((String) query("select file_path from fnd_atm_attachment"))) {
			return new XWPFWordExtractor(new XWPFDocument(in)).getText().trim();
		}
	}

	@Test
	public void textVariablesAreParsedAgainstTheModel() throws Exception {
		template("#{customer} #{note}");
		ServiceContext.createServiceContext(context).getParameter().put("customer", "ACME");
		// customer resolves through its ${...} template to ACME; note has a null value, so its
		// placeholder is left as written.
		assertEquals("ACME #{note}",
				run(parameter("customer", "${/parameter/@customer}", null), parameter("note", null, null)));
	}

	@Test
	public void jsonVariablesSkipAStringThatIsNoObject() throws Exception {
		template("#{party.name} #{signer.name}");
		ServiceContext.createServiceContext(context).getModel().put("contract", new NativeJavaObject(
				new JSONObject("{party: {name: 'Nordic AS'}, signer: '{\"name\": \"Eva\"}', bad: '[1]'}")));
		// party is an object and signer a string holding object text, so both names fill in; bad
		// is the string "[1]", which is no object and is skipped.
		assertEquals("Nordic AS Eva", run(parameter("contract", "/model/@contract", "Y")));
	}

	@Test
	public void tableRowsFollowTheSortedKeysWithASequence() throws Exception {
		template("Order", "#{order.sequence}", "#{order.item}", "#{order.qty}");
		ServiceContext.createServiceContext(context).getModel().put("order", new NativeJavaObject(
				new JSONObject("{b: {item: 'Ink', qty: '4'}, a: {item: 'Pen', qty: 2}, 10: {item: 'Cap', qty: 1}, "
						+ "9: {item: 'Nib', qty: 3}}")));
		// The expected rows put key 9 before 10, then a and b, so keys are not ordered as plain
		// strings, which would put "10" first; each row is numbered from 1, and cells are
		// separated by tabs.
		assertEquals("Order\n1\tNib\t3\n2\tCap\t1\n3\tPen\t2\n4\tInk\t4",
				run(parameter("order", "/model/@order", "Y")));
	}

	@Test
	public void theDocumentIsStoredAndASecondRunReusesItsRow() throws Exception {
		template("Hello");
		run();
		// The first run's connection is closed and the context replaced, so the second run starts
		// like a new request.
		closeConnection();
		context = new CompositeMap("context");
		assertEquals("Hello", run());

		File file = new File((String) query("select file_path from fnd_atm_attachment"));
		// The file lies under the save path in a yyyy/MM folder for the current month.
		assertEquals(new File(folder.getRoot(), new SimpleDateFormat("yyyy/MM").format(new Date())),
				file.getParentFile());
		assertEquals(file.length(), query("select file_size from fnd_atm_attachment"));
		assertEquals("CON_CONTRACT_DOC", query("select source_type from fnd_atm_attachment"));
		// One row for pk_value 7 after two runs shows the second run reused the first run's row.
		assertEquals(1L, query("select count(*) from fnd_atm_attachment where pk_value = '7'"));
	}

	@Test
	public void theContextConnectionIsOpenedOnceAndReused() throws Exception {
		Connection conn = wordReplace.getContextConnection(context);
		assertFalse(conn.getAutoCommit());
		// The connection opened on the first call is kept in the context, with autocommit off, and
		// returned again on the second call.
		assertSame(conn, wordReplace.getContextConnection(context));
	}

	@Test
	public void missingAttributesAndStorageFailuresAreErrors() throws Exception {
		assertThrows(IllegalArgumentException.class, () -> run());
		template("x");
		wordReplace.setFileName(null);
		assertTrue(assertThrows(RuntimeException.class, () -> run()).getMessage().contains("fileName"));
		wordReplace.setPkValue("");
		// fileName is still null here, yet the message names pkValue, so pkValue is checked first;
		// an empty string counts as missing.
		assertTrue(assertThrows(RuntimeException.class, () -> run()).getMessage().contains("pkValue"));
		wordReplace.setPkValue("7");
		wordReplace.setFileName("contract.docx");
		// The save path is now a regular file, not a folder, so storing the document fails with an
		// IOException.
		wordReplace.setSavePath(folder.newFile().getPath());
		assertThrows(IOException.class, () -> run());
	}
}
