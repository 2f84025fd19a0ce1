package dorriria.api.log;

/**
 * Loggers nest: a sublogger may be named, switched by an ISwitch, or both.
 */
public interface ILogger {

	/**
	 * Make sure, the name of the logger is logged, e.g., create an empty line
	 */
	void prime();

	/** Write a log message */
	void warn(String s);

	/** Write a log message */
	void warn(String s, Exception e);

	/** Write a log message */
	void log(String s);

	void logPartial(String s);

	void setProvisionalHeading(String s);

	/** Is the logger on? */
	boolean isOn();

	/** Create a sublogger */
	ILogger newSubLogger(String name);

	/** Create a switched sublogger */
	ILogger newSubLogger(ISwitch pwitch);

	/** Create a named and switched sublogger*/
	ILogger newSubLogger(String name, ISwitch pwitch);

}
