/* Stand-in for the framework library's refused-upload exception. */
package com.kingdee.abi.resource.exception;

import com.kingdee.abi.common.exception.AbstractException;

public class UploadFileException extends AbstractException {

    public static final int NO_ACCESS_UPLOAD_FILE = 1201;

    private UploadFileException(String message, int errorCode) {
        super(message, errorCode);
    }

    public static UploadFileException noAccessUploadFileException(String message) {
        return new UploadFileException(message, NO_ACCESS_UPLOAD_FILE);
    }
}
