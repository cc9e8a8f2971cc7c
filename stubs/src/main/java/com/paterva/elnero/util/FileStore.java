/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Keeps attached files in a folder, one sub-folder an id: {@code <userdir>/filestore/<id>/<filename>}.
 */
public class FileStore {

    private static FileStore instance;
    private final File folder;

    private FileStore(File folder) {
        this.folder = folder;
    }

    public static synchronized FileStore getDefault() {
        if (instance == null) {
            String userDir = System.getProperty("netbeans.user", System.getProperty("java.io.tmpdir"));
            instance = new FileStore(new File(userDir, "filestore"));
        }
        return instance;
    }

    public synchronized int add(InputStream in, String filename) throws IOException {
        int id = 0;
        while (new File(folder, Integer.toString(id)).exists()) {
            id++;
        }
        File file = new File(new File(folder, Integer.toString(id)), new File(filename).getName());
        Files.createDirectories(file.getParentFile().toPath());
        Files.copy(in, file.toPath());
        return id;
    }

    public File get(int id) {
        File[] files = new File(folder, Integer.toString(id)).listFiles();
        if (files == null || files.length == 0) {
            throw new IllegalArgumentException("No file stored with id " + id);
        }
        return files[0];
    }
}
