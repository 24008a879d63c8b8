package kd.bos.web.abi;

import com.kingdee.abi.data.domain.source.plugin.IFileExtensionPlugin;
import com.kingdee.abi.data.model.runtime.plugin.FileContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A file extension plugin for the tests: upper-cases files named upper*, drops the stream of files
 * named null*, and leaves others alone.
 */
public class UpperCasePlugin implements IFileExtensionPlugin {

    static final AtomicInteger RUNS = new AtomicInteger();

    @Override
    public void beforeUploadFile(FileContext fileContext) throws IOException {
        RUNS.incrementAndGet();
        if (fileContext.getFilename().startsWith("upper")) {
            String text = new String(fileContext.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            fileContext.setInputStream(new ByteArrayInputStream(text.toUpperCase().getBytes(StandardCharsets.UTF_8)));
            fileContext.setExtensionInfo("upper-cased");
        } else if (fileContext.getFilename().startsWith("null")) {
            fileContext.setInputStream(null);
        }
    }
}
