/*
 * Checks LiveUpdate.update against a real file: after each rewrite with a new modification time it
 * prints the path and an outline of the XML, a repeat call with no change prints nothing, and a
 * failure prints one line of path, colon and message. Output is caught by swapping System.out, and
 * rewrite stamps explicit times a minute apart so change detection doesn't hinge on the file
 * system's clock resolution.
 */
package gravity.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LiveUpdateTest{

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String updateAndCapture(LiveUpdate live){
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try{
            live.update();
        }finally{
            System.setOut(out);
        }
        // Line separators become "\n" so the expected strings hold on every platform.
        return buffer.toString().replace(System.lineSeparator(), "\n");
    }

    private void rewrite(File file, String xml, long modified) throws Exception{
        Files.write(file.toPath(), xml.getBytes("UTF-8"));
        file.setLastModified(modified);
    }

    @Test
    public void printsTheOutlineWhenTheFileChanges() throws Exception{
        File file = new File(folder.getRoot(), "books.xml");
        rewrite(file, "<books>\n  <book id=\"1\" lang=\"en\"> Dune </book>\n  <shelf/>\n</books>", 1000000000000L);
        LiveUpdate live = new LiveUpdate(file.getPath());
        // Each element prints as its open tag with attributes, indented two spaces per level, with
        // its text trimmed one level deeper and no closing tags; the empty shelf element shows as
        // an open tag.
        assertEquals(file.getPath() + "\n<books>\n  <book id=\"1\" lang=\"en\">\n    Dune\n  <shelf>\n", updateAndCapture(live));
        assertEquals("", updateAndCapture(live));

        rewrite(file, "<books><book id=\"2\">Emma</book></books>", 1000000060000L);
        assertEquals(file.getPath() + "\n<books>\n  <book id=\"2\">\n    Emma\n", updateAndCapture(live));

        rewrite(file, "<books><book>", 1000000120000L);
        String error = updateAndCapture(live);
        assertTrue(error, error.startsWith(file.getPath() + ": "));
        assertEquals(1, error.split("\n").length);
    }

    @Test
    public void reportsAMissingFileAndWatchesOn() throws Exception{
        File file = new File(folder.getRoot(), "later.xml");
        LiveUpdate live = new LiveUpdate(file.getPath());
        assertTrue(updateAndCapture(live).startsWith(file.getPath() + ": "));
        // A missing file is reported once, then nothing is printed until the file appears.
        assertEquals("", updateAndCapture(live));
        rewrite(file, "<later/>", 1000000000000L);
        assertEquals(file.getPath() + "\n<later>\n", updateAndCapture(live));
    }
}
