/*
 * Hands out random, not yet existing file paths under a configured temp directory or a given one,
 * and deletes files on request. A file whose delete fails goes into a synchronized retry set.
 * removeTempFiles drains that set on a schedule and once more at shutdown, which logs whatever
 * still remains. Startup checks that the directory exists and can hold a new file, so the bean
 * fails to start otherwise.
 */
package ru.cysavio.vird.logic.service.file.impl;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import ru.cysavio.vird.logic.service.file.LocalFileSystemService;

@Service
public class LocalFileSystemServiceImpl implements LocalFileSystemService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalFileSystemServiceImpl.class);

    @Value("${temp.dir}")
    private String tempDir;
    /**
     * Set by init from tempDir; the overloads without a dir argument resolve names against it.
     */
    private File tempDirfile;

    // Files that could not be deleted right away; retried periodically
    private final Set<File> files = Collections.synchronizedSet(new HashSet<File>());


    @PostConstruct
    private void init() throws IOException {
        LOGGER.info("Verifying temp dir: " + tempDir);
        tempDirfile = new File(tempDir);
        if (tempDirfile.exists() && tempDirfile.isDirectory()) {
            // Creating and removing a throwaway file shows the directory is writable; if touch
            // fails, its IOException propagates out of init.
            File randomFile = getTempFile();
            FileUtils.touch(randomFile);
            FileUtils.deleteQuietly(randomFile);
        }
        else {
            // Also thrown when the path exists but is a regular file, not only when it is absent.
            throw new IllegalStateException("Temp directory: '" + tempDir + "' not found.");
        }
    }

    @PreDestroy
    private void destroy() {
        removeTempFiles();

        // Anything left after the final pass is only logged, not retried again.
        if (!files.isEmpty()) {
            LOGGER.error("Not deleted temp files: " + files);
        }
    }

    @Override
    public File getTempFile() {
        File ret;
        do {
            // Names are 16 random letters, lowercased. The loop redraws only while the path
            // already exists. Nothing is created on disk, so the caller gets a path, not a file.
            ret = new File(tempDirfile, RandomStringUtils.randomAlphabetic(16).toLowerCase());
        }
        while (ret.exists());
        return ret;
    }

    @Override
    public File getTempFile(File dir) {
        File ret;
        do {
            ret = new File(dir, RandomStringUtils.randomAlphabetic(16).toLowerCase());
        }
        while (ret.exists());
        return ret;
    }

    @Override
    public File getTempFile(String ext) {
        File ret;
        // The extension is appended after a dot as given, so a null ext yields a name ending in
        // ".null".
        do {
            ret = new File(tempDirfile, RandomStringUtils.randomAlphabetic(16).toLowerCase() + "." + ext);
        }
        while (ret.exists());
        return ret;
    }

    @Override
    public File getTempFile(File dir, String ext) {
        File ret;
        do {
            ret = new File(dir, RandomStringUtils.randomAlphabetic(16).toLowerCase() + "." + ext);
        }
        while (ret.exists());
        return ret;
    }

    @Override
    public void deleteTempFile(File file) {
        // Null or already missing files are ignored; only a delete that fails puts the file into
        // the retry set.
        if (file != null && file.exists() && !file.delete()) {
            LOGGER.error("File " + file.getAbsolutePath() + " not deleted now. Putting it in queue for delete...");
            this.files.add(file);
        }
    }

    /**
     * fixedDelay means each run starts five seconds after the previous one finished, so runs never
     * overlap.
     */
    @Scheduled(fixedDelay = 5000)
    private void removeTempFiles() {
        Set<File> deleted = new HashSet<File>();
        // Iterating a synchronized set needs its lock held by hand; holding it also makes
        // concurrent add calls from deleteTempFile wait until removeAll is done.
        synchronized (files) {
            for (File file : files) {
                // A file that disappeared by other means counts as deleted, so it leaves the set
                // too.
                if (!file.exists()) {
                    deleted.add(file);
                }
                else if (file.delete()) {
                    deleted.add(file);
                }
                else {
                    LOGGER.error("File " + file.getAbsolutePath() + " not deleted.");
                }
            }
            files.removeAll(deleted);
        }
    }

}
