package aurora.plugin.word.replace;

/**
 * One parameter of WordReplace: replaces #{name} with the parsed value, or, with JSONFlag "Y",
 * names the model path of a wrapped JSONObject.
 */
public class Parameter {

	private String name;
	private String value;
	private String JSONFlag;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getJSONFlag() {
		return JSONFlag;
	}

	public void setJSONFlag(String JSONFlag) {
		this.JSONFlag = JSONFlag;
	}

}
