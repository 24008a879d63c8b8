/*
 * Holds the integer error codes for integrated exceptions; each code is INTEGRATED_PREFIX plus an
 * offset, and each exception subclass passes its code to the superclass.
 */
package kd.bos.web.abi.exception;

/**
 * <pre>
 * 集成异常包含api访问异常，webapi(restful)异常，web端文件上传异常等等
 * 
 * 所有的异常都是AbstractIntegratedException的子类
 * </pre>
 */
public class ErrorCode {

    /**
     * 集成异常的起始错误码
     */
    public static final int INTEGRATED_PREFIX = 3000000;

    /**
     * 系统不支持该api
     */
    public static final int SERVICE_NOT_FOUND = INTEGRATED_PREFIX + 99001;
    /**
     * 远程调用回调失败
     */
    public static final int REMOTE_CALL_FAIL = INTEGRATED_PREFIX + 99002;
    /**
     * 文件上传失败
     */
    public static final int FILE_UPLOAD_FAIL = INTEGRATED_PREFIX + 99003;
    
    /**
     * Refused anonymous access: 3000000 + 99004 = 3099004, used by DenyAnonymousAccessException.
     */
    public static final int DENY_ANONYMOUS_ACCESS = INTEGRATED_PREFIX + 99004;
}
