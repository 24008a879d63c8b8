/*
 * Stand-in for the framework library's base web action: multipart parsing, the file jobs against
 * the server's file store, JSON answers, the safety URL, error redirects and the browser-server
 * messages over HTTP. The actions the subclass does not offer answer 404.
 */
package com.kingdee.abi.common.framework.web;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.exception.AbstractException;
import com.kingdee.abi.common.exception.LicenseException;
import com.kingdee.abi.common.framework.model.server.AbstractServerMessage;
import com.kingdee.abi.common.framework.model.server.ServerResponseMessage;
import com.kingdee.abi.common.framework.web.dependency.WebRequestDispatcher;
import com.kingdee.abi.common.session.IUserSession;
import com.kingdee.abi.common.strategy.CustomStrategyRegistrar;
import com.kingdee.abi.common.strategy.ISessionFactoryStrategy;
import com.kingdee.abi.response.ResponseErrorWrap;
import com.kingdee.abi.response.ResponseSuccessWrap;
import com.kingdee.abi.response.ResponseUtil;
import com.kingdee.abi.util.JsonUtil;
import com.kingdee.abi.util.LogUtil;
import com.kingdee.abi.util.URLUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public abstract class AbstractABIAction {

    private static final String FILE_SERVICE = "FileService";
    private static final String FILE_ID = "fileId";
    private static final long POLLING_WAIT_MILLIS = 2000;

    public interface ISafetyURL {

        void appendParamToUrl(String name, String value);

        void sendRedirect(HttpServletResponse response) throws IOException;
    }

    /** The safety page's url with targetURL, title and the appended parameters. */
    public static class SafetyURL implements ISafetyURL {

        private final String url;
        private final Map<String, String> params = new LinkedHashMap<>();

        public SafetyURL(UserContext userContext, String appID, String title, String url, String targetURL) {
            this.url = url;
            params.put("targetURL", targetURL);
            params.put("title", title);
        }

        @Override
        public void appendParamToUrl(String name, String value) {
            params.put(name, value);
        }

        @Override
        public void sendRedirect(HttpServletResponse response) throws IOException {
            response.sendRedirect(URLUtil.appendMultipleParamsToUrl(url, params));
        }
    }

    protected abstract ISafetyURL createSafetyURL(HttpServletRequest request, String title, String targetURL);

    protected abstract void dispatcherToUrl(HttpServletRequest request, HttpServletResponse response, String targetUrl)
            throws IOException;

    protected abstract String getErrorUrl();

    protected abstract String getLicenseErrorUrl();

    protected abstract String getClosableErrorUrl();

    public void upload(HttpServletRequest request, HttpServletResponse response)
            throws IOException, FileUploadException, AbstractException {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    public void loadImg(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    public void loadCode(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    public void download(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    public void getFileInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    public void doPolling(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    public void doRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, AbstractException {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    /** The uploaded files of a multipart request; any other request is a FileUploadException. */
    protected List<FileItem> getFileItem(HttpServletRequest request) throws FileUploadException {
        List<FileItem> fileItems = new ArrayList<>();
        for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
            if (!item.isFormField()) {
                fileItems.add(item);
            }
        }
        return fileItems;
    }

    /** Stores the item's content, read through getInputStream, and answers the server's JSON. */
    protected byte[] uploadFile(UserContext userContext, FileItem fileItem) throws IOException {
        byte[] content;
        try (InputStream in = fileItem.getInputStream()) {
            content = in.readAllBytes();
        }
        return (byte[]) WebRequestDispatcher.syncDispatcher(userContext, FILE_SERVICE, "upload",
                new Object[] { fileItem.getName(), fileItem.getContentType(), content });
    }

    protected void protectedUpload(UserContext userContext, FileItem fileItem, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        writeSuccessJsonResponse(uploadFile(userContext, fileItem), response, true);
    }

    protected void protectedLoadImg(UserContext userContext, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        writeStoredFile(userContext, request, response, null, false);
    }

    protected void protectedLoadCode(UserContext userContext, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        writeStoredFile(userContext, request, response, "application/javascript;charset=UTF-8", false);
    }

    protected void protectedDownload(UserContext userContext, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        writeStoredFile(userContext, request, response, null, true);
    }

    protected void protectedFileInfo(UserContext userContext, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        writeSuccessJsonResponse(fetchFile(userContext, request, "getFileInfo"), response, true);
    }

    private byte[] fetchFile(UserContext userContext, HttpServletRequest request, String methodName) {
        return (byte[]) WebRequestDispatcher.syncDispatcher(userContext, FILE_SERVICE, methodName,
                new Object[] { request.getParameter(FILE_ID) });
    }

    @SuppressWarnings("unchecked")
    private void writeStoredFile(UserContext userContext, HttpServletRequest request, HttpServletResponse response,
            String contentType, boolean attachment) throws IOException {
        byte[] answer = fetchFile(userContext, request, "getFile");
        Map<String, Object> file = (Map<String, Object>) JsonUtil
                .decodeFromString(new String(answer, StandardCharsets.UTF_8), Map.class).get("data");
        if (file == null) {
            writeSuccessJsonResponse(answer, response, true);
            return;
        }
        response.setContentType(contentType != null ? contentType : (String) file.get("contentType"));
        if (attachment) {
            String name = URLEncoder.encode((String) file.get("name"), StandardCharsets.UTF_8).replace("+", "%20");
            response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + name);
        }
        response.getOutputStream().write(Base64.getDecoder().decode((String) file.get("content")));
    }

    protected void writeSuccessJsonResponse(byte[] result, HttpServletResponse response, boolean json) throws IOException {
        response.setContentType(json ? "application/json;charset=UTF-8" : "text/plain;charset=UTF-8");
        response.getOutputStream().write(result);
    }

    protected void writeErrorJsonResponse(Exception e, HttpServletResponse response) throws IOException {
        writeSuccessJsonResponse(ResponseUtil.output(new ResponseErrorWrap(errorCodeOf(e), e.getMessage())), response, true);
    }

    protected String getRequestBody(HttpServletRequest request) throws IOException {
        return new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Serves the page the safety URL names from the pages folder web/abi/; a missing page is a FileNotFoundException. */
    protected void protectedSafetyUrl(HttpServletRequest request, HttpServletResponse response, UserContext userContext)
            throws IOException {
        String targetURL = request.getParameter("targetURL");
        if (AbstractABIAction.class.getResource("/web/abi/" + targetURL) == null) {
            throw new FileNotFoundException("No page " + targetURL);
        }
        dispatcherToUrl(request, response, targetURL);
    }

    public void doLogException(Throwable e) {
        LogUtil.error(e.getMessage(), e);
    }

    protected void handlerException(HttpServletRequest request, HttpServletResponse response, Throwable e) {
        doLogException(e);
        redirectToError(request, response, getErrorUrl(), errorCodeOf(e), e.getMessage());
    }

    protected void handlerExceptionForClosable(HttpServletRequest request, HttpServletResponse response, Throwable e) {
        doLogException(e);
        String errorUrl = e instanceof LicenseException ? getLicenseErrorUrl() : getClosableErrorUrl();
        redirectToError(request, response, errorUrl, errorCodeOf(e), e.getMessage());
    }

    protected void handlerError(HttpServletRequest request, HttpServletResponse response, String errorCode,
            String errorMessage) {
        doLogException(new IllegalStateException(errorMessage));
        redirectToError(request, response, getErrorUrl(), errorCode, errorMessage);
    }

    private void redirectToError(HttpServletRequest request, HttpServletResponse response, String errorUrl,
            Object errorCode, String errorMessage) {
        ISafetyURL safetyURL = createSafetyURL(request, null, errorUrl);
        safetyURL.appendParamToUrl("errorCode", String.valueOf(errorCode));
        safetyURL.appendParamToUrl("errorMessage", errorMessage);
        try {
            safetyURL.sendRedirect(response);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static int errorCodeOf(Throwable e) {
        return e instanceof AbstractException ? ((AbstractException) e).getErrorCode() : 0;
    }

    /** Dispatches the body's request message and queues the answer for the caller's session. */
    protected void protectedDoRequest(HttpServletRequest request, UserContext userContext, HttpServletResponse response)
            throws IOException, AbstractException {
        ServerResponseMessage message = ServerResponseMessage.dispatch(userContext, getRequestBody(request));
        CustomStrategyRegistrar.getStrategy(ISessionFactoryStrategy.class).getUserSession(userContext).putMessage(message);
        writeSuccessJsonResponse(ResponseUtil.output(new ResponseSuccessWrap(message.getRequestId())), response, true);
    }

    /** Writes the session's queued messages as a JSON array, waiting a bounded time when there are none. */
    protected static void protectedDoPolling(HttpServletRequest request, IUserSession session, UserContext userContext,
            HttpServletResponse response) throws IOException {
        List<AbstractServerMessage> messages = session.pollMessages(POLLING_WAIT_MILLIS);
        String json = messages.stream().map(AbstractServerMessage::toJson).collect(Collectors.joining(",", "[", "]"));
        response.setContentType("application/json;charset=UTF-8");
        response.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
    }
}
