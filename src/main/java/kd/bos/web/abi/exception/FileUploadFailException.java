/*
 * Wraps an upload failure message in an integrated exception tagged with the FILE_UPLOAD_FAIL
 * code, 3099003.
 */
package kd.bos.web.abi.exception;

import com.kingdee.abi.common.exception.AbstractIntegratedException;

/**
 * 文件上传失败异常
 */
public class FileUploadFailException extends AbstractIntegratedException {

	private static final long serialVersionUID = 3317889849046473845L;

	public FileUploadFailException(String errorMessage) {
		super(errorMessage, ErrorCode.FILE_UPLOAD_FAIL);
	}
}
