// Stand-in for the host framework's LoggingContext: loggers of a topic, backed by java.util.logging.
package uncertain.logging;

import java.util.logging.Logger;

import uncertain.composite.CompositeMap;

public class LoggingContext {

	public static ILogger getLogger(CompositeMap context, String topic) {
		Logger logger = Logger.getLogger(topic);
		return new ILogger() {
			public void info(String message) {
				logger.info(message);
			}

			public void warning(String message) {
				logger.warning(message);
			}
		};
	}
}
