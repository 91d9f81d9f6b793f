/*
 * Checks Utils helpers on their own: files under the local web root, the split variants, digit
 * extraction from phone numbers, and zipping.
 */
package com.fensalio.cordova;

import static org.junit.Assert.*;

import android.content.Context;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    Context c = RuntimeEnvironment.getApplication();

    @Test
    public void localFiles() throws Exception {
        assertFalse(Utils.hasLocal(c, "a/b.txt"));
        assertNull(Utils.getLocal(c, "a/b.txt"));
        Utils.saveLocal(c, "a/b.txt", "x".getBytes()); // makes the web root too
        Utils.saveLocal(c, "c.txt", "longer");
        // Saving a shorter text over a longer one must leave only the new text, with no leftover
        // tail.
        Utils.saveLocal(c, "c.txt", "hi");
        assertEquals("x", Utils.readLocal(c, "a/b.txt"));
        assertEquals("hi", Utils.readLocal(c, "c.txt"));
        assertTrue(Utils.hasLocal(c, "c.txt"));
        assertEquals(new File(Utils.getLocalWebRoot(c), "c.txt"), Utils.getLocal(c, "c.txt"));
    }

    @Test
    public void split() {
        // The char form trims each part and drops a trailing empty part but keeps an empty one in
        // the middle; with no separator present the input comes back whole and untrimmed.
        assertArrayEquals(new String[] {"a", "", "b"}, Utils.split(" a ,,b, ", ','));
        assertArrayEquals(new String[] {" a "}, Utils.split(" a ", ','));
        // The true flag decodes each part as form data: '+' becomes a space and "%26" becomes '&'.
        assertArrayEquals(new String[] {"a b", "c&d"}, Utils.split("a+b,c%26d", ',', true));
        // The string form neither trims nor drops trailing empty parts, unlike the char form.
        assertArrayEquals(new String[] {" a", "b", ""}, Utils.split(" a--b--", "--"));
    }

    @Test
    public void getPhoneNumber() {
        // The 11 digits of the first number come back as 10, without the leading 1, while the four
        // digits of the second are kept as they are.
        assertEquals("5551234567", Utils.getPhoneNumber("+1 (555) 123-4567"));
        assertEquals("1234", Utils.getPhoneNumber("12-34"));
    }

    @Test
    public void zipFiles() throws Exception {
        File f = new File(c.getFilesDir(), "x.txt");
        Utils.saveAs(f, "hi".getBytes());
        File z = new File(c.getFilesDir(), "z.zip");
        ZipInputStream in = new ZipInputStream(new FileInputStream(Utils.zipFiles(z, new File[] {f})));
        // Entries are named by file name only, without the folder.
        assertEquals("x.txt", in.getNextEntry().getName());
        assertEquals("hi", new String(in.readAllBytes()));
        assertNull(in.getNextEntry());
        // When none of the given files exists, zipFiles returns null instead of an archive.
        assertNull(Utils.zipFiles(z, new File[] {new File("missing")}));
    }
}
