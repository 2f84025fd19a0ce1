package dorriria.api;

import java.io.File;
import java.util.Collection;

/**
 * The inputs of an assembler step, in declaration order. Each input name maps to the files its
 * generator produced.
 */
public interface IInputMap {

	/** Input names in declaration order; an anonymous input has the name null. */
	Iterable<String> listKeys();

	/** The files of the named input, or null when there is no such input. */
	Collection<File> getFiles(String key);

}
