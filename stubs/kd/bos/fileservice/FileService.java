/*
 * Stand-in for the platform's file service: files are kept by path under a local folder.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileService {

    private final Path root;

    FileService(Path root) {
        this.root = root;
    }

    public void upload(String path, InputStream in) throws IOException {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * @return the file's content, or null when there is no such file
     */
    public InputStream getInputStream(String path) throws IOException {
        Path file = root.resolve(path);
        return Files.isRegularFile(file) ? Files.newInputStream(file) : null;
    }

    public void delete(String path) throws IOException {
        Files.deleteIfExists(root.resolve(path));
    }
}
