// Stand-in for NeoForge 21.1 (not served by any registry here): only what Whitecap calls.
package net.neoforged.fml.loading.moddiscovery;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/** A mod's folder or jar. */
public class ModFile {
    private final Path root;

    public ModFile(Path root) { this.root = root; }

    /** The resource's path inside the file (it may not exist). */
    public Path findResource(String... path) {
        Path base = root;
        if (Files.isRegularFile(root)) {
            try {
                URI uri = URI.create("jar:" + root.toUri());
                FileSystem fs;
                try {
                    fs = FileSystems.getFileSystem(uri);
                } catch (java.nio.file.FileSystemNotFoundException e) {
                    fs = FileSystems.newFileSystem(uri, Map.of());
                }
                base = fs.getPath("/");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        Path p = base;
        for (String part : path) p = p.resolve(part);
        return p;
    }
}
