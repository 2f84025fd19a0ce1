// Stand-in for the released zip assembler plug-in (an assembler module loaded from a release
// repository, here dorriria-zipassembler 0.1): packs a product target's inputs into one zip.
package dorriria.stubs;

import dorriria.api.IAssemblerArgument;
import dorriria.api.IInputMap;
import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.plugin.BuildPluginException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the release file: each file of a named input goes into the directory of that name
 * (files of the anonymous input at the top), a directory contributes its contents. A name that
 * is already taken, such as the java_classes.jar of a second module, gets a number:
 * "java_classes-2.jar".
 */
public class ZipAssembler extends AbstractAssembler {

	@Override
	public Collection<File> assemble(IAssemblerArgument arg) throws BuildPluginException {
		// Only an assembler that makes a whole target has a release file name; one inside an if or an input has none.
		String name = arg.getReleaseFileName();
		File zip = new File(arg.getOutputDirectory(), name != null ? name : arg.getProductKey().getName() + ".zip");
		IInputMap inputs = arg.getInputMap();
		Set<String> names = new HashSet<String>();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String key : inputs.listKeys()) {
				String prefix = key == null ? "" : key + "/";
				for (File f : inputs.getFiles(key)) {
					if (f.isDirectory()) addContents(out, names, prefix, f);
					else add(out, names, prefix + f.getName(), f);
				}
			}
		} catch (IOException e) {
			throw new BuildPluginException("Unable to write " + zip, e);
		}
		arg.getLogger().log(names.size() + " files -> " + zip.getName());
		return List.of(zip);
	}

	private static void addContents(ZipOutputStream out, Set<String> names, String prefix, File dir) throws IOException {
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) addContents(out, names, prefix + f.getName() + "/", f);
			else add(out, names, prefix + f.getName(), f);
		}
	}

	private static void add(ZipOutputStream out, Set<String> names, String name, File file) throws IOException {
		int dot = name.lastIndexOf('.') > name.lastIndexOf('/') ? name.lastIndexOf('.') : name.length();
		String unique = name;
		for (int i = 2; !names.add(unique); i++) {
			unique = name.substring(0, dot) + "-" + i + name.substring(dot);
		}
		out.putNextEntry(new ZipEntry(unique));
		Files.copy(file.toPath(), out);
		out.closeEntry();
	}
}
