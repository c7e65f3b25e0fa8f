package util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtils {

    /** The whole content of the file. */
    public static byte[] createBuffer(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
