// Stand-in for the host framework's BuiltinExceptionFactory: the error of a required attribute left unset.
package uncertain.exception;

public class BuiltinExceptionFactory {

	public static RuntimeException createAttributeMissing(Object source, String attributeName) {
		return new IllegalStateException(
				"Attribute '" + attributeName + "' is required by " + source.getClass().getName());
	}
}
