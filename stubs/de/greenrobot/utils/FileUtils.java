/*
 * Stand-in for greenrobot's FileUtils, which no registry serves: the two members that the project
 * calls.
 */
package de.greenrobot.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtils {
    public static byte[] readAllBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static void writeBytes(File file, byte[] content) throws IOException {
        Files.write(file.toPath(), content);
    }
}
