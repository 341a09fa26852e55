/*
 * Tests LocalFileSystemServiceImpl through a Spring context whose temp.dir is a JUnit temporary
 * folder. It checks where temp file paths point and their extensions, that startup fails when the
 * directory is missing, and that a delete that fails is retried later by the scheduler.
 */
package ru.cysavio.vird.logic.service.file.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import ru.cysavio.vird.logic.LogicTestConfiguration;
import ru.cysavio.vird.logic.service.file.LocalFileSystemService;

public class LocalFileSystemServiceImplTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tempFilesAreNewPathsUnderTheirFolder() throws Exception {
        File other = folder.newFolder();
        // open sets temp.dir to the folder root, so paths without an explicit directory land
        // there.
        try (AnnotationConfigApplicationContext context = LogicTestConfiguration.open(folder.getRoot())) {
            LocalFileSystemService service = context.getBean(LocalFileSystemService.class);
            File plain = service.getTempFile();
            File withExt = service.getTempFile("txt");
            File inDir = service.getTempFile(other);
            File inDirWithExt = service.getTempFile(other, "bin");

            assertEquals(folder.getRoot(), plain.getParentFile());
            assertEquals(folder.getRoot(), withExt.getParentFile());
            assertEquals(other, inDir.getParentFile());
            assertEquals(other, inDirWithExt.getParentFile());
            // With no extension given, the name has no dot at all.
            assertFalse(plain.getName().contains("."));
            assertTrue(withExt.getName().endsWith(".txt"));
            assertTrue(inDirWithExt.getName().endsWith(".bin"));
            // getTempFile only picks a path; none of the four files exists on disk.
            for (File file : new File[]{plain, withExt, inDir, inDirWithExt}) {
                assertFalse(file.exists());
            }
        }
    }

    @Test
    public void startupFailsWithoutTempDir() {
        File missing = new File(folder.getRoot(), "missing");
        // The missing directory makes context creation fail; the service's own message is the root
        // cause under Spring's wrapping.
        BeanCreationException e = assertThrows(BeanCreationException.class, () -> LogicTestConfiguration.open(missing));
        assertEquals("Temp directory: '" + missing.getPath() + "' not found.", ExceptionUtils.getRootCause(e).getMessage());
    }

    @Test
    public void failedDeleteIsRetriedBySchedule() throws Exception {
        try (AnnotationConfigApplicationContext context = LogicTestConfiguration.open(folder.getRoot())) {
            LocalFileSystemService service = context.getBean(LocalFileSystemService.class);
            File dir = folder.newFolder();
            File inside = new File(dir, "inside");
            assertTrue(inside.createNewFile());

            // A directory with a file inside cannot be deleted, so the call leaves it in place.
            service.deleteTempFile(dir);
            assertTrue(dir.exists());
            // Emptying the directory lets a later retry succeed.
            assertTrue(inside.delete());

            // The directory must vanish within 15 seconds without another call, which only the
            // scheduled retry can do.
            long deadline = System.currentTimeMillis() + 15000;
            while (dir.exists() && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertFalse(dir.exists());
        }
    }
}
