/*
 * Checks under Robolectric that ZipUtils writes archive entries beneath a target folder and throws
 * SecurityException when an entry would land outside it. It covers both plain archives and image
 * archives whose response.json maps entry names to local paths.
 */
package com.fensalio.cordova;

import static org.junit.Assert.*;

import android.content.Context;
import java.io.*;
import java.nio.file.Files;
import java.util.zip.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {
    Context c = RuntimeEnvironment.getApplication();

    /**
     * Builds an in-memory archive from name/content pairs: each even index is an entry name and
     * the next index holds its text, so an odd count throws ArrayIndexOutOfBoundsException on the
     * last name. The writer is closed before its bytes are taken, because closing is what writes
     * the archive's central directory.
     */
    static ZipInputStream zip(String... entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(b);
        for (int i = 0; i < entries.length; i += 2) {
            z.putNextEntry(new ZipEntry(entries[i]));
            z.write(entries[i + 1].getBytes());
        }
        z.close();
        return new ZipInputStream(new ByteArrayInputStream(b.toByteArray()));
    }

    @Test
    public void unZip() throws Exception {
        File root = new File(c.getCacheDir(), "evil");
        ZipUtils.unZip(zip("d/a.txt", "A"), root);
        assertEquals("A", new String(Files.readAllBytes(new File(root, "d/a.txt").toPath())));
        // "evil.txt" beside the root shares its path as a prefix
        assertThrows(SecurityException.class, () -> ZipUtils.unZip(zip("../evil.txt", "E"), root));
        // A rejected entry is expected to leave no file behind in the parent folder.
        assertFalse(new File(c.getCacheDir(), "evil.txt").exists());
    }

    @Test
    public void unZipImages() throws Exception {
        // Single-quoted JSON maps entry names to target paths, and the value of LastSyncTime is
        // what unZipImages returns. The key 'gone' has no matching entry, so its target 'x' is
        // expected never to be created.
        String json = "{'a.png':'img/b.png','LastSyncTime':'42','gone':'x'}";
        File root = new File(c.getCacheDir(), "r");
        assertEquals("42", ZipUtils.unZipImages(zip("response.json", json, "a.png", "P"), c, root));
        assertEquals("P", Utils.readLocal(c, "img/b.png"));
        assertFalse(Utils.hasLocal(c, "x"));
        // Here the escape is in the mapped target path rather than in the entry name, and it must
        // be refused all the same.
        assertThrows(SecurityException.class,
                () -> ZipUtils.unZipImages(zip("response.json", "{'a':'../a'}", "a", "A"), c, root));
        assertFalse(new File(c.getCacheDir(), "a").exists());
    }
}
