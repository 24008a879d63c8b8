/* Stand-in for the framework library's extension point run before a file is uploaded. */
package com.kingdee.abi.data.domain.source.plugin;

import com.kingdee.abi.data.model.runtime.plugin.FileContext;

import java.io.IOException;

public interface IFileExtensionPlugin {

    /** May read the context's stream, replace it and set extension info. */
    void beforeUploadFile(FileContext fileContext) throws IOException;
}
