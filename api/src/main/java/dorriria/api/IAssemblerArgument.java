/*
 * Bundles what an assembler step reads: the build, logger, properties, inputs, output directory,
 * last commit date, product key and release file name.
 */
package dorriria.api;

import dorriria.api.common.IElementKey;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.IPropertyMap;

import java.io.File;
import java.util.Date;

public interface IAssemblerArgument {

	IEBuild getDorriRia();

	ILogger getLogger();

	IPropertyMap getPropertyMap();

	IInputMap getInputMap();

	File getOutputDirectory();

	Date getLastCommitDate();

	IElementKey getProductKey();

	/**
	 * @return The release file name.
	 */
	String getReleaseFileName();

}
