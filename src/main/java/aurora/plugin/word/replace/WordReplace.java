/*
 * Fills a .docx template whose placeholders take the form #{name} or #{table.column}, then stores
 * the result as an attachment file. run resolves the template path and scans its placeholders to
 * learn which names are tables. It then turns each configured Parameter into text variables (plain
 * values) or JSON-derived text and table variables, fills the template in memory and passes the
 * bytes to fileStringUpload. That method runs business models to get an attachment id in the
 * model's /parameter node, and writeFile stores the bytes under a year/month folder and records
 * path and size on the attachment row through the context's connection. The setters must be called
 * before run; pkValue and fileName are mandatory.
 */
package aurora.plugin.word.replace;

import aurora.database.DBUtil;
import aurora.database.service.BusinessModelService;
import aurora.database.service.DatabaseServiceFactory;
import aurora.database.service.SqlServiceContext;
import aurora.javascript.NativeJavaObject;
import aurora.presentation.component.std.IDGenerator;
import aurora.service.ServiceContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import pl.jsolve.templ4docx.core.Docx;
import pl.jsolve.templ4docx.core.VariablePattern;
import pl.jsolve.templ4docx.variable.TableVariable;
import pl.jsolve.templ4docx.variable.TextVariable;
import pl.jsolve.templ4docx.variable.Variable;
import pl.jsolve.templ4docx.variable.Variables;

import uncertain.composite.CompositeMap;
import uncertain.composite.TextParser;
import uncertain.exception.BuiltinExceptionFactory;
import uncertain.logging.ILogger;
import uncertain.logging.LoggingContext;
import uncertain.ocm.IObjectRegistry;
import uncertain.proc.AbstractEntry;
import uncertain.proc.ProcedureRunner;

/**
 * Procedure entry whose attributes arrive through the setters; most of them may hold expressions
 * that TextParser resolves when run executes.
 */
public class WordReplace extends AbstractEntry {

	private static final String DEFAULT_SOURCE_TYPE = "CON_CONTRACT_DOC";
	private static final String DEFAULT_SAVE_PATH = ".";

	/**
	 * Business models run by fileStringUpload: the query model always runs with the upload
	 * parameters, the file-type model only when no attachment id results.
	 */
	private String uploadFileTypeBM = "fnd.fnd_upload_file_type";
	private String uploadFileQueryBM = "fnd.fnd_upload_file_query";

	protected IObjectRegistry registry;
	protected DatabaseServiceFactory databasefactory;
	/**
	 * Each Parameter holds either a plain value parsed into #{name}, or, with JSON flag "Y", a
	 * model path to a wrapped JSONObject; a null value leaves its placeholders unreplaced.
	 */
	protected Parameter[] parameters;

	private String fileName;
	private String sourceType;
	private String pkValue;
	private String savePath;
	private String template;

	/**
	 * Formats the current date as year, slash, month, which writeFile appends as two nested folder
	 * levels.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM");

	public WordReplace(IObjectRegistry registry) {
		this.registry = registry;
		// The factory is looked up once here and later supplies the business model services used
		// in fileStringUpload.
		this.databasefactory = (DatabaseServiceFactory) registry.getInstanceOfType(DatabaseServiceFactory.class);
	}

	public void run(ProcedureRunner runner) throws Exception {
		CompositeMap context = runner.getContext();
		ServiceContext service = ServiceContext.createServiceContext(context);

		CompositeMap model = service.getModel();
		ILogger logger = LoggingContext.getLogger(context, this.getClass().getCanonicalName());
		String templateName = getTemplate();
		// The template attribute may hold model expressions; the parsed result is the file path
		// given to Docx.
		if (templateName != null)
			templateName = TextParser.parse(templateName, model);
		if (templateName == null)
			throw new IllegalArgumentException("template can not be null!");
		Docx docx = new Docx(templateName);

		// Placeholders are matched with #{ and } delimiters, so every variable name built below
		// must include them.
		docx.setVariablePattern(new VariablePattern("#{", "}"));
		List<String> tableList = new ArrayList<String>();

		// variables of the form #{table.column} mark table parameters
		for (String string : docx.findVariables()) {
			if (string.indexOf(".") > -1) {
				// Strips "#{" and everything from the first dot to the closing brace, e.g.
				// "#{orders.amount}" gives "orders" and "#{a.b.c}" gives "a".
				string = string.replaceAll("#\\{|\\..*\\}", "");
				if (!tableList.contains(string))
					tableList.add(string);
			}
		}

		Variables variables = new Variables();

		if (parameters != null) {
			for (Parameter parameter : parameters) {
				String flag = parameter.getJSONFlag();
				String value = parameter.getValue();
				// 不传值不替换
				if (value != null) {
					if ("Y".equals(flag)) {
						// The value is a path into the model whose object must be a script-wrapped
						// JSONObject; the casts fail on anything else.
						NativeJavaObject javaObject = (NativeJavaObject) model.getObject(value);
						JSONObject jsonObject = (JSONObject) javaObject.unwrap();
						// Every JSON parameter yields per-field text variables; only one whose
						// name appears as a table prefix in the template also yields a table
						// variable.
						generateVariables(variables, jsonObject, logger);
						if (tableList.contains(parameter.getName())) {
							generateTableVariables(parameter.getName(), variables, jsonObject, logger);
						}
					} else {
						// Plain values are resolved against the model and replace the single
						// placeholder #{name}.
						variables.addTextVariable(
								new TextVariable("#{" + parameter.getName() + "}", TextParser.parse(value, model)));
					}
				}

			}
		}

		docx.fillTemplate(variables);
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		docx.save(bao);
		fileStringUpload(context, bao.toByteArray());
	}

	/**
	 * Builds one table variable from a JSONObject whose entries are rows, each row a JSONObject or
	 * a string holding one; a string that parses to anything else is logged and skipped. Cells are
	 * named #{parameter.column}, plus #{parameter.sequence} holding the row's 1-based position in
	 * sorted key order.
	 */
	@SuppressWarnings("rawtypes")
	private void generateTableVariables(String parameter, Variables variables, JSONObject jsonObject, ILogger logger)
			throws JSONException {
		List<String> keys = new ArrayList<String>();
		List<List<Variable>> varList = new ArrayList<List<Variable>>();
		boolean firstFlag = true;
		int count;
		TableVariable tableVariable = new TableVariable();
		for (Iterator iterator = jsonObject.keys(); iterator.hasNext();) {
			keys.add((String) iterator.next());
		}
		// JSONObject key order is not defined, so keys are sorted to fix row order: numeric keys
		// first by value, e.g. "1", "2", "10", then the other keys lexically.
		Collections.sort(keys, new Comparator<String>() {
			public int compare(String a, String b) {
				boolean aNumber = a.matches("\\d+");
				if (aNumber != b.matches("\\d+"))
					return aNumber ? -1 : 1;
				// Two numeric keys compare by value through BigInteger, so long digit strings
				// cannot overflow; equal values such as "1" and "01" fall back to string order.
				int order = aNumber ? new BigInteger(a).compareTo(new BigInteger(b)) : 0;
				return order != 0 ? order : a.compareTo(b);
			}
		});
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);

			JSONObject subJsonObject;
			// Rows given as strings are parsed by JSONTokener; any other non-object value makes
			// getJSONObject throw JSONException.
			Object object = jsonObject.get(key);
			if (object instanceof String) {
				Object subObject = new JSONTokener(jsonObject.getString(key)).nextValue();
				if (!(subObject instanceof JSONObject)) {
					logger.warning(key + " is not a JSONObject!!!");
					continue;
				}
				subJsonObject = (JSONObject) subObject;
			} else {
				subJsonObject = jsonObject.getJSONObject(key);
			}

			// each list in varList is one column: index 0 is the sequence, the rest follow the keys
			count = 0;
			// On the first row the count 0 pass adds the sequence without advancing the iterator,
			// then each key opens a new column list. Later rows append to those lists by position,
			// count running 0, 1, 2, so columns line up by each row's key iteration order. E.g.
			// rows "1":{a:x,b:y} and "2":{a:p,b:q} give [seq 1, seq 2], [x, p], [y, q].
			for (Iterator iterator2 = subJsonObject.keys(); iterator2.hasNext();) {
				if(firstFlag){
					List<Variable> temp = new LinkedList<Variable>();
					if(count==0){
						// The sequence uses i+1, so a skipped row still uses up a number: if the
						// second of three rows is skipped, the others read 1 and 3.
						temp.add(new TextVariable("#{"+parameter+"."+"sequence"+"}", String.valueOf((i+1))));
						logger.info("name:#{"+parameter+"."+"sequence"+"}");
						logger.info("value:"+String.valueOf((i+1)));
						count++;
					}
					else{
						String subKey = (String) iterator2.next();
						temp.add(new TextVariable("#{"+parameter+"."+subKey+"}",subJsonObject.getString(subKey)));
						logger.info("name:#{"+parameter+"."+subKey+"}");
						logger.info("value:"+ subJsonObject.getString(subKey));
					}
					varList.add(temp);
				}
				else{
					if(count==0){
						varList.get(count).add(new TextVariable("#{"+parameter+"."+"sequence"+"}", String.valueOf((i+1))));
						logger.info("name:#{"+parameter+"."+"sequence"+"}");
						logger.info("value:"+String.valueOf((i+1)));
					}
					else{
						String subKey = (String) iterator2.next();
						varList.get(count).add(new TextVariable("#{"+parameter+"."+subKey+"}",subJsonObject.getString(subKey)));
						logger.info("name:#{"+parameter+"."+subKey+"}");
						logger.info("value:"+ subJsonObject.getString(subKey));
					}
					
					count++;
				}
			}
			// Cleared only after a row gets this far; a skipped first row leaves it set, so the
			// next row builds the column lists.
			firstFlag = false;
		}
		for (List<Variable> list : varList) {
			// Each list becomes one column of the table variable.
			tableVariable.addVariable(list);
		}
		variables.addTableVariable(tableVariable);
	}

	/**
	 * Flattens a two-level JSONObject: every outer key whose value is a JSONObject, or a string
	 * parsing to one, contributes #{key.subKey} for each inner key, with the inner value read as a
	 * string.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void generateVariables(Variables variables, JSONObject jsonObject, ILogger logger) throws JSONException {
		for (Iterator iterator = jsonObject.keys(); iterator.hasNext();) {
			String key = (String) iterator.next();
			JSONObject subJsonObject;
			Object object = jsonObject.get(key);
			if (object instanceof String) {
				Object subObject = new JSONTokener(jsonObject.getString(key)).nextValue();
				if (!(subObject instanceof JSONObject)) {
					logger.warning(key + " is not a JSONObject!!!");
					continue;
				}
				subJsonObject = (JSONObject) subObject;
			} else {
				subJsonObject = jsonObject.getJSONObject(key);
			}

			// 获取key对应的value
			for (Iterator iterator1 = subJsonObject.keys(); iterator1.hasNext();) {
				String subKey = (String) iterator1.next();
				variables.addTextVariable(new TextVariable("#{" + key + "." + subKey + "}",
						subJsonObject.getString(subKey)));
				logger.info("name:#{" + key + "." + subKey + "}");
				logger.info("value:" + subJsonObject.getString(subKey));
			}
		}
	}

	/**
	 * Resolves the upload attributes, puts them with the byte count into the request parameters
	 * for the business models, obtains an attachment id and hands the bytes to writeFile.
	 */
	private void fileStringUpload(CompositeMap context, byte[] bytes) throws Exception {
		ServiceContext service = ServiceContext.createServiceContext(context);
		CompositeMap params = service.getParameter();
		String parsedSourceType = null;
		String parsedPkValue = null;
		String parsedFileName = null;
		String parsedSavePath = null;

		if (pkValue == null || ("".equals(pkValue))) {
			throw BuiltinExceptionFactory.createAttributeMissing(this, "pkValue");
		}

		// These attributes parse against the whole context, while the template and parameter
		// values parse against the model.
		parsedPkValue = TextParser.parse(pkValue, context);

		// 如果传入的sourcetype为空，则采用默认值
		if (sourceType == null || "".equals(sourceType)) {
			parsedSourceType = DEFAULT_SOURCE_TYPE;
		} else {
			parsedSourceType = TextParser.parse(sourceType, context);
		}

		if (!(fileName == null || "".equals(fileName))) {
			parsedFileName = TextParser.parse(fileName, context);
		} else {
			throw BuiltinExceptionFactory.createAttributeMissing(this, "fileName");
		}

		if (!(savePath == null || "".equals(savePath))) {
			parsedSavePath = TextParser.parse(savePath, context);
		} else {
			parsedSavePath = DEFAULT_SAVE_PATH;
		}

		params.put("pkvalue", parsedPkValue);
		params.put("source_type", parsedSourceType);
		params.put("file_name", parsedFileName);
		params.put("file_size", bytes.length);

		BusinessModelService queryService = databasefactory.getModelService(uploadFileQueryBM, context);
		queryService.execute(params);

		// The attachment id is read from the model after the query model runs; when missing or
		// empty, the file-type model runs with no parameters and the same path is read again.
		Object aid = service.getModel().getObject("/parameter/@attachment_id");
		if (aid == null || "".equals(aid)) {
			BusinessModelService modelService = databasefactory.getModelService(uploadFileTypeBM, context);
			modelService.execute(null);
			aid = service.getModel().getObject("/parameter/@attachment_id");
		}

		Connection conn = getContextConnection(context);
		// The raw fileName attribute is passed on; writeFile only checks it for empty, so the
		// parsed name reaches only the file_name parameter.
		writeFile(conn, bytes, aid.toString(), fileName, parsedSavePath);

	}

	/**
	 * Returns the context's default, unnamed connection, initialising it through the registry when
	 * none exists yet, so the update in writeFile runs on the request's connection.
	 */
	public Connection getContextConnection(CompositeMap context) throws SQLException {
		if (context == null)
			throw new IllegalStateException("Can not get context from ServiceThreadLocal!");
		SqlServiceContext sqlServiceContext = SqlServiceContext.createSqlServiceContext(context);
		Connection conn = sqlServiceContext.getNamedConnection(null);
		if (conn == null) {
			sqlServiceContext.initConnection(registry, null);
			conn = sqlServiceContext.getNamedConnection(null);
		}
		return conn;
	}

	private void writeFile(Connection conn, byte[] fileBytes, String attach_id, String fileName, String savePath)
			throws Exception {
		if ("".equals(fileName))
			return;

		// The file on disk is named by a generated id rather than by the given name.
		fileName = IDGenerator.getInstance().generate();

		String datePath = sdf.format(new Date());

		// Backslashes become slashes and a trailing slash is ensured before the year/month part,
		// e.g. "upload\word" becomes "upload/word/" followed by that folder pair.
		savePath = savePath.replaceAll("\\\\", "/");
		if (savePath.charAt(savePath.length() - 1) != '/') {
			savePath += "/";
		}
		savePath += datePath;

		// forceMkdir creates any missing parent folders as well.
		FileUtils.forceMkdir(new File(savePath));

		PreparedStatement pst = null;
		try {
			File file = new File(savePath, fileName);
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(fileBytes);
			fos.close();

			String sql = "update fnd_atm_attachment a set a.file_path = ?, a.file_size = ? where a.attachment_id = ?";
			pst = conn.prepareStatement(sql);
			// The stored path uses forward slashes, and the size is the written file's length
			// rather than the attribute-supplied value.
			pst.setObject(1, file.getPath().replaceAll("\\\\", "/"));
			pst.setObject(2, file.length());
			pst.setObject(3, attach_id);
			pst.executeUpdate();
			// The commit applies to the shared context connection, so anything else pending on it
			// is committed too.
			conn.commit();
		} finally {
			// Only the statement is closed here; the connection stays with the service context.
			DBUtil.closeStatement(pst);
		}
	}

	public Parameter[] getParameters() {
		return parameters;
	}

	public void setParameters(Parameter[] parameters) {
		this.parameters = parameters;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String name) {
		fileName = name;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getPkValue() {
		return pkValue;
	}

	public void setPkValue(String pkValue) {
		this.pkValue = pkValue;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

}
