// Stand-in for the host framework's ILogger.
package uncertain.logging;

public interface ILogger {

	void info(String message);

	void warning(String message);
}
