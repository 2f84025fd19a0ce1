/*
 * Reads a whole file into one string and writes a string as a file's entire content, creating the
 * file or truncating an existing one.
 */
package dorriria.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Text files are read and written as UTF-8.
 */
public class IOUtil {

    public static String fileToString(File file) throws IOException {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    public static void stringToFile(String text, File file) throws IOException {
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }
}
