/*
 * Serves file upload, image, code, download and file-info requests, and turns entry requests for
 * report jumps, the theme square, and chart or dashboard publish previews into redirects to
 * front-end pages. File handlers build an IntegratedUserContext and delegate to inherited
 * protected methods, writing any caught exception as a JSON error. Entry handlers first run gate
 * checks such as replicated login, license, resource permission or share type. They then either
 * append chosen parameters and a fresh random tag to a SafetyURL, or copy the request parameters
 * onto a dashboard preview URL. Exceptions thrown during an entry go to the inherited
 * handlerException variants.
 */
package kd.bos.web.abi;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.exception.AbstractException;
import com.kingdee.abi.common.exception.IntegratedRuntimeException;
import com.kingdee.abi.common.exception.LicenseException;
import com.kingdee.abi.common.framework.web.AbstractABIAction;
import com.kingdee.abi.common.framework.web.dependency.WebRequestDispatcher;
import com.kingdee.abi.common.i18n.Messages;
import com.kingdee.abi.common.network.blacklist.IpBlackList;
import com.kingdee.abi.common.strategy.license.LicenseCheckResult;
import com.kingdee.abi.data.model.runtime.plugin.FileContext;
import com.kingdee.abi.resource.exception.UploadFileException;
import com.kingdee.abi.response.ResponseErrorWrap;
import com.kingdee.abi.response.ResponseSuccessWrap;
import com.kingdee.abi.response.ResponseUtil;
import com.kingdee.abi.util.HttpUtil;
import com.kingdee.abi.util.JsonUtil;
import com.kingdee.abi.util.LogUtil;
import com.kingdee.abi.util.StringUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.mservice.abishared.common.context.IntegratedUserContext;
import kd.bos.mservice.abishared.common.login.LoginUtil;
import kd.bos.web.abi.exception.FileUploadFailException;
import kd.bos.web.abi.wrapper.FileItemWrapper;
import kd.data.abi.servicehelper.ABIDispatchServiceHelper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;

/**
 * Most constants are request or redirect parameter names, so the incoming request and the built
 * URL use the same keys.
 */
public class ABIAction extends ABISharedAction {
    /**
     * Method name dispatched to ABI_SERVICE with a resource id; the reply is JSON that carries
     * ERROR_CODE when access is refused.
     */
    private static final String CHECK_RESOURCE_PERMISSION = "checkResourcePermission";

    /**
     * Set to the resource id or publish record id in every SafetyURL-based redirect built here.
     */
    private static final String BIZ_TAG = "bizTag";

    /**
     * Entrance codes passed to the license service by checkLicense; the chart designer code gates
     * the theme square and the publish menu code gates the chart and dashboard publish views.
     */
    private static final String LICENSE_ENTRANCE_CHART_DESIGNER = "CHART_DESIGNER";
    private static final String LICENSE_ENTRANCE_PUBLISH_MENU = "PUBLISH_MENU";
    /**
     * Chart designer related parameters start
     */
    private static final String RESOURCE_NAME = "resourceName";
    private static final String RESOURCE_ID = "resourceId";
    private static final String SPACE_ID = "spaceId";
    private static final String SPACE_TYPE = "spaceType";
    private static final String SPACE_CREATOR_ID = "spaceCreatorId";
    private static final String SPACE_ROLE_TYPE = "spaceRoleType";
    private static final String LOCK_BY_SELF = "lockBySelf";
    private static final String LOCK_USER_NAME = "lockUserName";
    private static final String HAS_PUBLISH_SHARE_RECORD = "hasPublishShareRecord";
    /**
     * Chart designer related parameters end
     * <p>
     * Dashboard designer related parameters start
     */
    private static final String DASHBOARD_ID = "dsbId";
    private static final String IS_PRESET = "isPreset";
    /**
     * Dashboard designer related parameters end
     * <p>
     * General parameters start
     */
    private static final String TITLE = "title";
    private static final String TAG = "tag";
    /**
     * General parameters end
     * <p>
     * publish record start
     */
    private static final String PUBLISH_RECORD_ID = "publishRecordId";
    /**
     * publish record end
     * <p>
     * resource type start
     */
    private static final String RESOURCE_TYPE = "resourceType";
    /**
     * resource type end
     * <p>
     * report jump entry start
     */
    private static final String JUMP_CONDITIONS = "jumpConditions";
    private static final String JUMP_KEY = "jumpKey";
    private static final String SUBJECT_ID = "subjectId";
    /**
     * report jump entry end
     */
    private static final String QING_THEME_SQUARE_HTML = "qing-theme-square.html";
    private static final String QING_JUMP_CHART_HTML = "qing-jump-chart.html";
    private static final String QING_JUMP_DASHBOARD_HTML = "qing-jump-dashboard.html";
    private static final String QING_CHART_PUBLISHVIEW_HTML = "qing-chart-publishview.html";


    /**
     * Checks for an anonymous user, then validates and uploads only the first multipart item; any
     * further items are ignored.
     */
    @Override
    public void upload(HttpServletRequest request, HttpServletResponse response) throws IOException, FileUploadException, FileUploadFailException {
        try {
            checkAnonymousUser();
            UserContext userContext = new IntegratedUserContext();
            List<FileItem> fileItems = getFileItem(request);
            // With no file item, nothing is written to the response here.
            if(!fileItems.isEmpty()) {
                FileItem fileItem = fileItems.get(0);
                checkUploadFile(fileItem);
                protectedUpload(userContext, fileItem, request, response);
            }
        } catch (final IOException | FileUploadException | AbstractException e) {
            writeErrorJsonResponse(e, response);
        }
    }

    /**
     * Check whether the uploaded file is legitimate and upload the file
     */
    public void parseAndUploadFile(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // 1 check IP whether in Black list or not
        String remoteClientIp = HttpUtil.getRemoteClientIp(request);
        // The blacklist check comes before the body is parsed, so a blacklisted client's upload is
        // never read and it gets a no-access error.
        if (IpBlackList.getInstance().isInFileBlackList(remoteClientIp)) {
            writeErrorJsonResponse(UploadFileException.noAccessUploadFileException("No access to upload file"),
                    response);
            return;
        }

        try {
            // 2. parse upload file param from request
            List<FileItem> fileItems = getFileItem(request);
            if(fileItems.isEmpty()){
                return;
            }
            FileItem fileItem = fileItems.get(0);
            // The wrapper is used for both validation and upload, and it later supplies the
            // FileContext whose extension info goes into the reply.
            FileItemWrapper fileItemWrapper = new FileItemWrapper(fileItem);
            // 3. check upload file
            checkUploadFile(fileItemWrapper);
            UserContext userContext = new IntegratedUserContext();
            byte[] uploadResult = uploadFile(userContext, fileItemWrapper);
            String uploadResultJson = new String(uploadResult, StandardCharsets.UTF_8);

            // The upload result is checked as raw text; if either error key appears, the original
            // bytes are passed to the client unchanged.
            if (uploadResultJson.contains(ERROR_CODE) || uploadResultJson.contains("errorMessage")) {
                // upload file failed
                writeSuccessJsonResponse(uploadResult, response, true);
            } else {
                // upload file succeeded
                Map<String, String> result = new HashMap<>();
                // resolve data url
                HashMap<String, String> uploadResultMap = JsonUtil.decodeFromString(uploadResultJson,
                        HashMap.class);
                result.put("fileUrl", uploadResultMap.get("data"));

                // resolve extensionInfo
                FileContext fileContext = fileItemWrapper.getFileContext();
                String extensionInfo = fileContext.getExtensionInfo();
                // Blank extension info is sent as null; otherwise it is Base64-encoded, so callers
                // must decode it before use.
                result.put("extensionPluginInfo", StringUtils.isBlank(extensionInfo) ? null : StringUtils.encodeToBase64String(extensionInfo));
                writeSuccessJsonResponse(ResponseUtil.output(new ResponseSuccessWrap(result)), response, true);
            }
        } catch (final IOException | FileUploadException | AbstractException e) {
            writeErrorJsonResponse(e, response);
        }
    }

    /**
     * Checks for an anonymous user, then delegates; only AbstractException is turned into a JSON
     * error, while IOException propagates to the caller.
     */
    @Override
    public void loadImg(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            checkAnonymousUser();
            UserContext userContext = new IntegratedUserContext();
            protectedLoadImg(userContext, request, response);
        } catch (final AbstractException e) {
            writeErrorJsonResponse(e, response);
        }
    }

    /**
     * Same pattern as loadImg: anonymous-user check, delegation, and a JSON error only for
     * AbstractException.
     */
    @Override
    public void loadCode(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            checkAnonymousUser();
            UserContext userContext = new IntegratedUserContext();
            protectedLoadCode(userContext, request, response);
        } catch (final AbstractException e) {
            writeErrorJsonResponse(e, response);
        }
    }

    /**
     * Delegates at once, with no anonymous-user check and no catch here, so any exception
     * propagates.
     */
    @Override
    public void download(HttpServletRequest request, HttpServletResponse response) throws IOException {
        UserContext userContext = new IntegratedUserContext();
        protectedDownload(userContext, request, response);
    }

    /**
     * Like download, builds a user context and delegates directly, with no local checks or error
     * handling.
     */
    @Override
    public void getFileInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        UserContext userContext = new IntegratedUserContext();
        protectedFileInfo(userContext, request, response);
    }

    /**
     * Report jump entry
     */
    public void doJumpEntrance(HttpServletRequest request, HttpServletResponse response) {
        // Any exception, including a failed replicated-login check, is routed to handlerException;
        // the other entries use the Closable variant.
        try {
            // check Replicated Login
            LoginUtil.checkReplicatedLogin(new IntegratedUserContext());

            String resourceId = request.getParameter(RESOURCE_ID);
            String resourceType = request.getParameter(RESOURCE_TYPE);
            // The page depends only on resourceType; an unknown or missing type still redirects,
            // to the chart jump page.
            String targetHtml = getJumpTargetHtml(resourceType);
            AbstractABIAction.ISafetyURL safetyURL = createSafetyURL(request,
                    Messages.getMLS("jumpDisplay", "跳转展现", Messages.ProjectName.ABI_WEBACTIONS),
                    targetHtml);
            // Every redirect gets a new random tag, so two jumps to the same resource still
            // produce different URLs.
            String tag = UUID.randomUUID().toString();
            safetyURL.appendParamToUrl(TAG, tag);
            safetyURL.appendParamToUrl(RESOURCE_ID, resourceId);
            safetyURL.appendParamToUrl(BIZ_TAG, resourceId);
            safetyURL.appendParamToUrl(RESOURCE_TYPE, resourceType);
            // For example, resourceType "4" or "Dashboard" also sends dsbId equal to resourceId,
            // plus subjectId and resourceName copied from the request.
            if ("dashboard".equalsIgnoreCase(resourceType) || "4".equals(resourceType)) {
                // 当resourceType为dashboard时，补充其它参数
                safetyURL.appendParamToUrl(DASHBOARD_ID, resourceId);
                safetyURL.appendParamToUrl(SUBJECT_ID, request.getParameter(SUBJECT_ID));
                safetyURL.appendParamToUrl(RESOURCE_NAME, request.getParameter(RESOURCE_NAME));
            }
            String jumpKey = request.getParameter(JUMP_KEY);
            // A non-empty jumpKey takes precedence; jumpConditions is forwarded only when jumpKey
            // is null or empty, so at most one of the two is sent.
            if (jumpKey != null && !jumpKey.isEmpty()) {
                safetyURL.appendParamToUrl(JUMP_KEY, jumpKey);
            } else {
                String jumpConditions = request.getParameter(JUMP_CONDITIONS);
                if (jumpConditions != null && !jumpConditions.isEmpty()) {
                    safetyURL.appendParamToUrl(JUMP_CONDITIONS, jumpConditions);
                }
            }
            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            handlerException(request, response, e);
        }
    }

    /**
     * "chart" in any case or "2" maps to the chart jump page, and "dashboard" in any case or "4"
     * maps to the dashboard page. Any other value, including null, falls through to the chart
     * page, since both comparisons return false for null.
     */
    private String getJumpTargetHtml(String resourceType) {
        if ("chart".equalsIgnoreCase(resourceType) || "2".equals(resourceType)) {
            // 图表跳转目标页面
            return QING_JUMP_CHART_HTML;
        } else if ("dashboard".equalsIgnoreCase(resourceType) || "4".equals(resourceType)) {
            // 仪表板跳转目标页面
            return QING_JUMP_DASHBOARD_HTML;
        }
        return QING_JUMP_CHART_HTML;
    }

    /**
     * Theme Square entry
     */
    public void doThemeSquareEntrance(HttpServletRequest request, HttpServletResponse response) {
        try {
            // The license is checked before login or permission checks, so an unlicensed user is
            // stopped first; the LicenseException is logged at info level by doLogException.
            checkLicense(LICENSE_ENTRANCE_CHART_DESIGNER);
            doThemeSquareAndAnalysisEntranceWithoutLicense(request, response,
                    QING_THEME_SQUARE_HTML);
        } catch (Exception e) {
            handlerExceptionForClosable(request, response, e);
        }
    }

    /**
     * Chart publish record preview
     */
    public void doChartPublishViewEntrance(HttpServletRequest request, HttpServletResponse response) {
        try {
            // check Replicated Login
            LoginUtil.checkReplicatedLogin(new IntegratedUserContext());

            // This runs after the replicated-login check, so a replicated login fails before the
            // license service is called.
            checkLicense(LICENSE_ENTRANCE_PUBLISH_MENU);

            String publishRecordId = request.getParameter(PUBLISH_RECORD_ID);
            String title = request.getParameter(TITLE);
            AbstractABIAction.ISafetyURL safetyURL = createSafetyURL(request,
                    title,
                    QING_CHART_PUBLISHVIEW_HTML);
            String tag = UUID.randomUUID().toString();
            safetyURL.appendParamToUrl(TAG, tag);

            // The publish record id is sent both as itself and as bizTag; cardPreview is forwarded
            // as received, even when absent.
            safetyURL.appendParamToUrl(PUBLISH_RECORD_ID, publishRecordId);
            safetyURL.appendParamToUrl(BIZ_TAG, publishRecordId);
            safetyURL.appendParamToUrl("cardPreview", request.getParameter("cardPreview"));
            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            handlerExceptionForClosable(request, response, e);
        }
    }

    /**
     * Dashboard publish record preview
     */
    public void doDashboardPublishViewEntrance (HttpServletRequest request, HttpServletResponse response) {
        try {
            // Only the license is checked here before every request parameter is copied, first
            // value only, onto the preview page URL.
            checkLicense(LICENSE_ENTRANCE_PUBLISH_MENU);
            Map<String, String> params = getFlatParamMap(request);
            // The redirect target is a fixed path plus the flattened parameters, with no tag
            // added.
            String targetUrl = buildBaseUrl("/abi/dashboard-designer/preview.html", params);
            response.sendRedirect(targetUrl);
        } catch (Exception e) {
            handlerExceptionForClosable(request, response, e);
        }
    }

    /**
     * Chart publish record share preview
     */
    public void doChartPublishShareEntrance(HttpServletRequest request, HttpServletResponse response) {
        try {
            // check Replicated Login
            LoginUtil.checkReplicatedLogin(new IntegratedUserContext());

            String publishRecordId = request.getParameter(PUBLISH_RECORD_ID);
            // check 发布记录是否有分享类型, 没有分享类型则不允许通过分享入口访问
            this.checkPublishShareRecord(publishRecordId);
            String title = request.getParameter(TITLE);
            AbstractABIAction.ISafetyURL safetyURL = createSafetyURL(request,
                    title,
                    QING_CHART_PUBLISHVIEW_HTML);
            String tag = UUID.randomUUID().toString();
            safetyURL.appendParamToUrl(TAG, tag);
            safetyURL.appendParamToUrl(PUBLISH_RECORD_ID, publishRecordId);
            safetyURL.appendParamToUrl(BIZ_TAG, publishRecordId);
            safetyURL.appendParamToUrl("cardPreview", request.getParameter("cardPreview"));
            safetyURL.sendRedirect(response);
        } catch (Exception e) {
            handlerExceptionForClosable(request, response, e);
        }
    }

    /**
     * Dashboard publish record share preview
     */
    public void doDashboardPublishShareEntrance (HttpServletRequest request, HttpServletResponse response) {
        try {
            // The parameters are flattened before the share check, but they are used only after it
            // passes.
            Map<String, String> params = getFlatParamMap(request);
            String publishRecordId = request.getParameter(PUBLISH_RECORD_ID);
            // 分享入口需要判断一下分享记录选择的是否是分享类型
            this.checkPublishShareRecord(publishRecordId);
            // 添加一个分享标识
            params.put("share", "1");
            // "share" is put after flattening, so it overwrites any incoming share value; for
            // example, a request with share=0 still redirects with share=1.
            String targetUrl = buildBaseUrl("/abi/dashboard-designer/preview.html", params);
            response.sendRedirect(targetUrl);
        } catch (Exception e) {
            handlerExceptionForClosable(request, response, e);
        }
    }

    /**
     * check 发布记录是否有分享类型, 没有分享类型则不允许通过分享入口访问
     * @param publishRecordId 发布记录id
     */
    private void checkPublishShareRecord(String publishRecordId) throws AbstractException {
        // Synchronously dispatches isSharePublishRecord with a one-entry map holding the id. It
        // throws IntegratedRuntimeException unless the reply is free of ERROR_CODE and its data is
        // Boolean true.
        Map<String, String> params = new HashMap<>(1);
        params.put(PUBLISH_RECORD_ID, publishRecordId);
        byte[] result = (byte[]) WebRequestDispatcher.syncDispatcher(new IntegratedUserContext(), "/abi/publishRecord.do", "isSharePublishRecord", new Object[]{params});
        String res = new String(result, StandardCharsets.UTF_8);
        // The reply is decoded twice: first as a plain map to detect an error key, then as a
        // success wrapper to read data.
        Map<String, Object> resultMap = JsonUtil.decodeFromString(res, Map.class);
        if (resultMap.containsKey(ERROR_CODE)) {
            throw new IntegratedRuntimeException("query isSharePublishRecord error");
        }
        else {
            ResponseSuccessWrap successWrap = JsonUtil.decodeFromString(res, ResponseSuccessWrap.class);
            // Any data other than Boolean true is rejected, so null, false or a missing record all
            // block the share entry.
            if (!Boolean.TRUE.equals(successWrap.getData())) {
                throw new IntegratedRuntimeException("The publish record does not exist or is not a share type, and cannot be accessed through the share entry.");
            }
        }
    }

    /**
     * Keeps only the first value of each parameter and drops names whose value array is null or
     * empty; for example, a=1&a=2&b=3 becomes {a=1, b=3}.
     */
    private Map<String, String> getFlatParamMap(HttpServletRequest request) {
        Map<String, String> flatMap = new HashMap<>(8);
        Map<String, String[]> paramMap = request.getParameterMap();
        for (Map.Entry<String, String[]> entry : paramMap.entrySet()) {
            String[] values = entry.getValue();
            if (values != null && values.length > 0) {
                flatMap.put(entry.getKey(), values[0]);
            }
        }
        return flatMap;
    }

    /**
     * Runs the replicated-login and resource-permission checks, then redirects to the given page
     * with the resource, space and lock parameters passed through. A permission error is reported
     * through handlerError and ends the request with no redirect.
     */
    private void doThemeSquareAndAnalysisEntranceWithoutLicense(HttpServletRequest request,
                                                                HttpServletResponse response,
                                                                String htmlName)
            throws LicenseException, IOException {
        // check Replicated Login
        LoginUtil.checkReplicatedLogin(new IntegratedUserContext());
        String resourceId = request.getParameter(RESOURCE_ID);
        // The permission service is called with the resourceId taken straight from the request; a
        // null id is passed along as is.
        byte[] result = (byte[]) ABIDispatchServiceHelper.dispatch(ABI_SERVICE,
                CHECK_RESOURCE_PERMISSION, new Object[]{resourceId});
        String res = new String(result, StandardCharsets.UTF_8);
        Map<String, Object> resultMap = JsonUtil.decodeFromString(res, Map.class);
        // a permission error stops the entry
        if (resultMap.containsKey(ERROR_CODE)) {
            // The reply is decoded again as an error wrapper so that its code, turned into a
            // string, and its message can be handed to handlerError.
            ResponseErrorWrap responseErrorWrap = JsonUtil.decodeFromString(res, ResponseErrorWrap.class);
            handlerError(request, response, String.valueOf(responseErrorWrap.getErrorCode()), responseErrorWrap.getErrorMessage());
            return;
        }

        // The title comes from the request and is given to createSafetyURL together with the
        // target page name.
        String title = request.getParameter(TITLE);

        AbstractABIAction.ISafetyURL safetyURL = this.createSafetyURL(request,
                title,
                htmlName);
        String tag = UUID.randomUUID().toString();

        String resourceName = request.getParameter(RESOURCE_NAME);
        String isPreset = request.getParameter(IS_PRESET);
        // 空间id
        String spaceId = request.getParameter(SPACE_ID);
        // 空间类型
        String spaceType = request.getParameter(SPACE_TYPE);
        // 空间创建人id
        String spaceCreatorId = request.getParameter(SPACE_CREATOR_ID);
        // 空间人员角色
        String spaceRoleType = request.getParameter(SPACE_ROLE_TYPE);
        // 图表是否被当前用户锁定
        String lockBySelf = request.getParameter(LOCK_BY_SELF);
        // 图表被哪个用户锁定   名称
        String lockUserName = request.getParameter(LOCK_USER_NAME);
        // 图表是否有发布的分享记录
        String hasPublishShareRecord = request.getParameter(HAS_PUBLISH_SHARE_RECORD);
        // Parameters that are absent from the request are still appended, as null values, so the
        // page receives the same set of keys every time.
        safetyURL.appendParamToUrl(TAG, tag);
        safetyURL.appendParamToUrl(RESOURCE_ID, resourceId);
        safetyURL.appendParamToUrl(BIZ_TAG, resourceId);
        safetyURL.appendParamToUrl(RESOURCE_NAME, resourceName);
        safetyURL.appendParamToUrl(IS_PRESET, isPreset);
        safetyURL.appendParamToUrl(SPACE_ID, spaceId);
        safetyURL.appendParamToUrl(SPACE_TYPE, spaceType);
        safetyURL.appendParamToUrl(SPACE_CREATOR_ID, spaceCreatorId);
        safetyURL.appendParamToUrl(SPACE_ROLE_TYPE, spaceRoleType);
        safetyURL.appendParamToUrl(LOCK_BY_SELF, lockBySelf);
        safetyURL.appendParamToUrl(LOCK_USER_NAME, lockUserName);
        safetyURL.appendParamToUrl(HAS_PUBLISH_SHARE_RECORD, hasPublishShareRecord);

        // The user name is read from the server-side RequestContext rather than from the request,
        // so the client cannot choose it.
        String userName = RequestContext.get().getUserName();
        safetyURL.appendParamToUrl("userName", userName);
        safetyURL.sendRedirect(response);
    }

    /**
     * LicenseException is logged at info level with only its message, while every other throwable
     * is logged at error level with its stack trace.
     */
    @Override
    public void doLogException(Throwable e) {
        if (e instanceof LicenseException) {
            LogUtil.info("LicenseException occurred: " + e.getMessage());
        } else {
            LogUtil.error(e.getMessage(), e);
        }
    }

    /**
     * Asks LicenseService whether the given entrance is licensed. When it is not, it throws
     * LicenseException with the service's message, or with a fixed default text if that message is
     * blank.
     */
    private void checkLicense(String entrance) throws LicenseException {
        LicenseCheckResult result = (LicenseCheckResult) ABIDispatchServiceHelper.dispatch("LicenseService",
                "checkABILicenseByEntrance", new Object[]{entrance});
        if (!result.isHasLicense()) {
            String message = result.getMessage();
            throw new LicenseException(StringUtils.isBlank(message)
                    ? "check ABI Analaysis License failed" : message);
        }
    }
}
