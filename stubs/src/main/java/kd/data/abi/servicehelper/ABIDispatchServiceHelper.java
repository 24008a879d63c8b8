/*
 * Stand-in for the dispatch to the analysis and licence servers, which are not here. The licence
 * service always refuses. The ServerRequestDispatcher service routes on the serviceType and
 * methodName it is handed: share-type publish records (system property abi.sharePublishRecords,
 * comma-separated ids) and an in-memory file store; anything else gets an error answer. Answers are
 * UTF-8 JSON bytes, {"data": ...} or {"errorCode": n, "errorMessage": "..."}.
 */
package kd.data.abi.servicehelper;

import com.kingdee.abi.common.strategy.license.LicenseCheckResult;
import com.kingdee.abi.response.ResponseErrorWrap;
import com.kingdee.abi.response.ResponseSuccessWrap;
import com.kingdee.abi.response.ResponseUtil;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ABIDispatchServiceHelper {

    private static final int NOT_FOUND = 404;
    private static final Map<String, StoredFile> FILES = new ConcurrentHashMap<>();

    private record StoredFile(String name, String contentType, byte[] content) {
    }

    private ABIDispatchServiceHelper() {
    }

    public static Object dispatch(String serviceName, String methodName, Object... params) {
        if ("LicenseService".equals(serviceName)) {
            return new LicenseCheckResult(false, "No analysis licence is available for " + params[0] + ".");
        }
        try {
            if ("ServerRequestDispatcher".equals(serviceName)) {
                return serverRequest((String) params[0], methodName, (Object[]) params[1]);
            }
        } catch (RuntimeException e) {
            return error("Bad request to " + methodName + ": " + e);
        }
        return error("No service " + serviceName + "." + methodName);
    }

    private static byte[] serverRequest(String serviceType, String methodName, Object[] args) {
        switch (serviceType + "#" + methodName) {
            case "/abi/publishRecord.do#isSharePublishRecord":
                Object id = ((Map<?, ?>) args[0]).get("publishRecordId");
                return data(Arrays.asList(System.getProperty("abi.sharePublishRecords", "").split(",")).contains(id));
            case "FileService#upload":
                String fileId = UUID.randomUUID().toString();
                FILES.put(fileId, new StoredFile((String) args[0], (String) args[1], (byte[]) args[2]));
                return data(fileId);
            case "FileService#getFile":
            case "FileService#getFileInfo":
                StoredFile file = FILES.get(args[0]);
                if (file == null) {
                    return error("No file " + args[0]);
                }
                Map<String, Object> info = new HashMap<>();
                info.put("name", file.name());
                info.put("contentType", file.contentType());
                info.put("size", file.content().length);
                if ("getFile".equals(methodName)) {
                    info.put("content", Base64.getEncoder().encodeToString(file.content()));
                }
                return data(info);
            default:
                return error("No service " + serviceType + "." + methodName);
        }
    }

    private static byte[] data(Object data) {
        return ResponseUtil.output(new ResponseSuccessWrap(data));
    }

    private static byte[] error(String message) {
        return ResponseUtil.output(new ResponseErrorWrap(NOT_FOUND, message));
    }
}
