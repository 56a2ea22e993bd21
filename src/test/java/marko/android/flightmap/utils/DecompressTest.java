/*
 * Tests Decompress.unzip on small archives written into a JUnit temporary folder. An entry whose
 * path starts with the given prefix is extracted under the replacement prefix, and progress is
 * reported after each entry as a percentage of the entry count. An entry whose path leads outside
 * the target directory makes unzip throw an IOException naming that entry. Each entry stores its
 * own name as its content, so a written file shows which entry it came from.
 */
package marko.android.flightmap.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DecompressTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Builds a zip whose entries appear in the given order, each holding its own name in UTF-8.
     */
    private File zip(String... names) throws IOException {
        File file = temp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void swapsThePrefixAndReportsProgress() throws IOException {
        File to = new File(temp.getRoot(), "tiles");
        List<Integer> progress = new ArrayList<>();

        // Only a leading prefix is swapped, so "other/MapquestOSM.txt" keeps its path. With two
        // entries, progress comes in as 50 and then 100.
        new Decompress().unzip(zip("MapquestOSM/1/0/1.jpg.tile", "other/MapquestOSM.txt").getPath(), to.getPath(),
                "MapquestOSM", "MapquestOSMfree", progress::add);

        File tile = new File(to, "MapquestOSMfree/1/0/1.jpg.tile");
        assertEquals("MapquestOSM/1/0/1.jpg.tile", new String(Files.readAllBytes(tile.toPath()), "UTF-8"));
        assertTrue(new File(to, "other/MapquestOSM.txt").isFile());
        // No folder under the old prefix may be left beside the renamed one.
        assertFalse(new File(to, "MapquestOSM").exists());
        assertArrayEquals(new Object[] {50, 100}, progress.toArray());
    }

    @Test
    public void refusesAnEntryOutsideTheTarget() throws IOException {
        File to = new File(temp.getRoot(), "tiles");
        try {
            // The entry "../evil.txt" resolves to a file outside "tiles" and must be refused.
            new Decompress().unzip(zip("ok.txt", "../evil.txt").getPath(), to.getPath(), null);
            fail("an entry outside the target was written");
        } catch (IOException expected) {
            // The exception message has to name the offending entry.
            assertTrue(expected.getMessage().contains("../evil.txt"));
        }
        assertFalse(new File(temp.getRoot(), "evil.txt").exists());
        // Entries are processed in order: ok.txt, which came before the bad entry, was already
        // written and stays.
        assertTrue(new File(to, "ok.txt").isFile());
    }
}
