/*
 * Calls FileUploadValidator and FileItemWrapper directly on commons-fileupload items built in the
 * test, with no server involved. The validator cases show that the declared content type must fit
 * the suffix, a file with no suffix or a tar.gz name fails, the suffix check ignores case, empty
 * content fails, and the leading bytes must look like the suffix's kind. Size limits are read from
 * system properties, and tearDown clears them so each test starts from the defaults. The wrapper
 * cases depend on UpperCasePlugin, chosen by file name.
 */
package kd.bos.web.abi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import kd.bos.web.abi.exception.FileUploadFailException;
import kd.bos.web.abi.wrapper.FileItemWrapper;
import kd.bos.web.abi.wrapper.FileUploadValidator;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FileItemsTest {

    /**
     * The 8-byte PNG signature; GIF_HEAD is the GIF89a signature padded with dots to the same
     * length.
     */
    private static final byte[] PNG_HEAD = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };
    private static final byte[] GIF_HEAD = "GIF89a..".getBytes(StandardCharsets.US_ASCII);

    @AfterEach
    void tearDown() {
        System.clearProperty("abi.uploadfile.maxsize.csv");
        System.clearProperty("abi.uploadfile.maxsize.flatfile");
    }

    /**
     * The field name "file" and isFormField false make this an uploaded file; the try closes the
     * stream so that every byte is in the item before it is checked.
     */
    private static FileItem item(String name, String contentType, byte[] content) throws IOException {
        FileItem item = new DiskFileItemFactory().createItem("file", contentType, false, name);
        try (OutputStream out = item.getOutputStream()) {
            out.write(content);
        }
        return item;
    }

    private static void check(String name, String contentType, byte[] content) throws Exception {
        FileUploadValidator.checkUploadFile(item(name, contentType, content));
    }

    @Test
    void validatorChecksContentTypeSuffixAndHeader() {
        byte[] text = "a,b\n".getBytes(StandardCharsets.UTF_8);
        assertThrows(FileUploadFailException.class, () -> check("a.csv", "text/html", text));
        // Refused although octet-stream is generic, while Report.Data.CSV below passes with two
        // dots and an upper-case suffix.
        assertThrows(FileUploadFailException.class, () -> check("a.tar.gz", "application/octet-stream", text));
        assertThrows(FileUploadFailException.class, () -> check("noSuffix", "text/csv", text));
        assertDoesNotThrow(() -> check("Report.Data.CSV", "text/csv", text));
        assertThrows(FileUploadFailException.class, () -> check("a.xlsx", "application/octet-stream", text));
        assertThrows(FileUploadFailException.class, () -> check("empty.txt", "text/plain", new byte[0]));
        assertDoesNotThrow(() -> check("a.png", "image/png", PNG_HEAD));
        // any image signature passes for an image suffix
        assertDoesNotThrow(() -> check("a.png", "image/png", GIF_HEAD));
        // Plain text under an image suffix fails the header check.
        assertThrows(FileUploadFailException.class, () -> check("a.png", "image/png", text));
    }

    @Test
    void sizeLimitTakesSuffixThenCategoryThenDefault() {
        // 2 * 1024 * 1024 = 2097152 bytes pass under the default; a category limit of "1" for
        // flatfile refuses them, and then a csv limit of "2" lets them pass again, so the suffix
        // setting wins over the category setting.
        byte[] twoMegabytes = new byte[2 * 1024 * 1024];
        Arrays.fill(twoMegabytes, (byte) 'a');
        assertDoesNotThrow(() -> check("a.csv", "text/csv", twoMegabytes));
        System.setProperty("abi.uploadfile.maxsize.flatfile", "1");
        assertThrows(FileUploadFailException.class, () -> check("a.csv", "text/csv", twoMegabytes));
        System.setProperty("abi.uploadfile.maxsize.csv", "2");
        assertDoesNotThrow(() -> check("a.csv", "text/csv", twoMegabytes));
        // No size property is set for js, so 11 * 1024 * 1024 bytes are refused by the default
        // limit alone.
        byte[] elevenMegabytes = new byte[11 * 1024 * 1024];
        Arrays.fill(elevenMegabytes, (byte) 'a');
        assertThrows(FileUploadFailException.class, () -> check("a.js", "text/javascript", elevenMegabytes));
    }

    @Test
    void wrapperReadsThePluginsStreamOnceAndCachesIt() throws Exception {
        byte[] original = "id,name\n".getBytes(StandardCharsets.UTF_8);
        FileItemWrapper wrapper = new FileItemWrapper(item("upper.csv", "text/csv", original));
        // RUNS is static and shared with other tests, so the check compares the change in RUNS,
        // not its value.
        int runs = UpperCasePlugin.RUNS.get();
        byte[] first = wrapper.getInputStream().readAllBytes();
        assertArrayEquals("ID,NAME\n".getBytes(StandardCharsets.UTF_8), first);
        assertArrayEquals(first, wrapper.getInputStream().readAllBytes());
        // Two reads but one more plugin run: the first getInputStream runs the plugin and the
        // result is reused.
        assertEquals(runs + 1, UpperCasePlugin.RUNS.get());
        assertEquals("upper-cased", wrapper.getFileContext().getExtensionInfo());
        // get() still returns the bytes as uploaded, not the plugin's upper-cased ones.
        assertArrayEquals(original, wrapper.get());
    }

    @Test
    void wrapperFallsBackToTheOriginalWhenThePluginLeavesNoStream() throws Exception {
        byte[] original = "id,name\n".getBytes(StandardCharsets.UTF_8);
        // The plugin sets the stream to null for names starting with "null", so the wrapper falls
        // back to the item's own bytes.
        FileItemWrapper wrapper = new FileItemWrapper(item("null.csv", "text/csv", original));
        assertArrayEquals(original, wrapper.getInputStream().readAllBytes());
    }
}
