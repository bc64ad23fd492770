/*
 * Checks that DataManager.readContent returns a saved file's lines joined by newlines, without a
 * final newline, and null for a path with no file.
 */
package com.leaf.and.aleaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class DataManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readContentJoinsLinesAndGivesNullForMissingFile() {
        String path = new File(folder.getRoot(), "conf").getPath();
        DataManager.getInstance().saveContent(path, "a\r\nb\n");
        // A CRLF-ended line followed by an LF-ended line reads back as a, newline, b.
        assertEquals("a\nb", DataManager.getInstance().readContent(path));
        assertNull(DataManager.getInstance().readContent(path + ".missing"));
    }
}
