// Stand-in for the host framework's NativeJavaObject: a Java object wrapped for its server script.
package aurora.javascript;

public class NativeJavaObject {

	private final Object javaObject;

	public NativeJavaObject(Object javaObject) {
		this.javaObject = javaObject;
	}

	public Object unwrap() {
		return javaObject;
	}
}
