/*
 * Picks unused temp file paths, optionally by directory or extension, and deletes temp files.
 */
package ru.cysavio.vird.logic.service.file;

import java.io.File;

public interface LocalFileSystemService {

    File getTempFile();
    File getTempFile(File dir);
    File getTempFile(String ext);
    File getTempFile(File dir, String ext);

    void deleteTempFile(File file);

}
