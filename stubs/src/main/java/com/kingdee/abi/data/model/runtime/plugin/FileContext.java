/* Stand-in for the framework library's context handed to a file extension plugin. */
package com.kingdee.abi.data.model.runtime.plugin;

import java.io.InputStream;

public class FileContext {

    private String filename;
    private InputStream inputStream;
    private String extensionInfo;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public String getExtensionInfo() {
        return extensionInfo;
    }

    public void setExtensionInfo(String extensionInfo) {
        this.extensionInfo = extensionInfo;
    }
}
