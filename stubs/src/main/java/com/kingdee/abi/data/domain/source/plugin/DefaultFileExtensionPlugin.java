/* Stand-in for the framework library's default file extension plugin: leaves the file as it is. */
package com.kingdee.abi.data.domain.source.plugin;

import com.kingdee.abi.data.model.runtime.plugin.FileContext;

public class DefaultFileExtensionPlugin implements IFileExtensionPlugin {

    @Override
    public void beforeUploadFile(FileContext fileContext) {
        // the stream and the extension info stay as they are
    }
}
