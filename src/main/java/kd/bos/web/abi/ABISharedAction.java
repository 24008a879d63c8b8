/*
 * Serves the ABI browser endpoints: polling and request handling each build an
 * IntegratedUserContext and pass it to the base-class protocol methods. The proxy and error pages
 * are reached by redirecting through a SafetyURL. createSafetyURL aims that URL at
 * /abi/safetyUrl.do under the domain context URL and adds language, skin, app, CDN, upload-size,
 * account and dir parameters. buildBaseUrl fills any missing path, language and skin from the
 * current RequestContext and the user's theme. An API test entry, enabled only by a system
 * property, decodes a JSON body and dispatches it synchronously.
 */
package kd.bos.web.abi;

import com.kingdee.abi.common.constants.SystemProperties;
import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.exception.AbstractException;
import com.kingdee.abi.common.framework.web.AbstractABIAction;
import com.kingdee.abi.common.framework.web.dependency.WebRequestDispatcher;
import com.kingdee.abi.common.i18n.Messages;
import com.kingdee.abi.common.init.InitializeHelper;
import com.kingdee.abi.common.session.IUserSession;
import com.kingdee.abi.util.CloseUtil;
import com.kingdee.abi.util.CollectionUtils;
import com.kingdee.abi.util.IOUtil;
import com.kingdee.abi.util.JsonUtil;
import com.kingdee.abi.util.LogUtil;
import com.kingdee.abi.util.StringUtils;
import com.kingdee.abi.util.SystemPropertyUtil;
import com.kingdee.abi.util.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.lang.Lang;
import kd.bos.mservice.abishared.common.context.IntegratedUserContext;
import kd.bos.mservice.abishared.common.session.UserSessionImpl;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.SessionKeys;
import kd.bos.tenant.TenantInfo;
import kd.bos.url.UrlService;
import kd.bos.web.abi.exception.DenyAnonymousAccessException;
import kd.bos.web.abi.exception.FileUploadFailException;
import kd.bos.web.abi.wrapper.FileUploadValidator;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;

/**
 * ABI通用的页面请求处理
 */
public class ABISharedAction extends AbstractABIAction {

	/**
	 * Mutable static set of page names, filled in the static block below.
	 */
	protected static Set<String> SHARED_HTML_SET = new HashSet<String>();
	static {
		// Runs when the class loads, before any handler method can run; WebSocketListener runs the
		// same call in its own static block.
		InitializeHelper.initializeOnStart();
		SHARED_HTML_SET.add("remote-proxy.html");
	}
	protected static final String UTF_8 = "utf-8";
	protected static final String ERROR_CODE = "errorCode";
	protected static final String ABI_SERVICE = "ABIService";
	/**
	 * Compared by checkAnonymousUser with the user id of a fresh IntegratedUserContext.
	 */
	private static final String ANONYMOUS_USERID = "-1";

	/**
	 * doPolling，接收浏览器HTTP长轮询.
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	@Override
	public void doPolling(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// 获得session信息
		String sessionId = RequestContext.get().getGlobalSessionId();
		// A fresh context is built on each call, and the session wraps the global session id taken
		// from the thread's RequestContext.
		UserContext userContext = new IntegratedUserContext();
		// 通过sessionId，获得当前的IUserSession.
		IUserSession session = new UserSessionImpl(sessionId);
		// 调用协议层的doPolling
		AbstractABIAction.protectedDoPolling(request, session, userContext, response);
	}

	/**
	 * 
	 * 浏览器与服务端连接的URL接口
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws AbstractException
	 */
	@Override
	public void doRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, AbstractException {
		UserContext userContext = new IntegratedUserContext();
		protectedDoRequest(request, userContext, response);
	}

	/**
	 * 
	 * 代理页面处理，重定向到remote-proxy.html，透传除path外的请求参数
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	@SuppressWarnings("deprecation")
	public void doRemoteProxy(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The redirect goes to safetyUrl.do, with remote-proxy.html as the target and a localized
		// page title.
		AbstractABIAction.ISafetyURL safetyURL = this.createSafetyURL(request,
				Messages.getMLS(new IntegratedUserContext(), "代理页面", "agentPage", Messages.ProjectName.ABI_WEBACTIONS),
				"remote-proxy.html");
		Enumeration<String> enumeration = request.getParameterNames();
		while (enumeration.hasMoreElements()) {
			String name = enumeration.nextElement();
			String value = request.getParameter(name);
			// path is not passed through, because createURL has already put its own path (the
			// domain context URL) on the safety URL.
			if ("path".equals(name)) {
				continue;
			}
			safetyURL.appendParamToUrl(name, value);
		}
		safetyURL.sendRedirect(response);
	}

	/**
	 * 安全连接代理页面处理
	 * 
	 * @param request
	 * @param response
	 */
	public void doSafetyUrl(HttpServletRequest request, HttpServletResponse response) {
		try {
			UserContext userContext = new IntegratedUserContext();
			super.protectedSafetyUrl(request, response, userContext);
		} catch (IOException e) {
			// Only IOException is routed to handlerException here; runtime exceptions propagate to
			// the caller.
			handlerException(request, response, e);
		}
	}

	/**
	 * 
	 * 错误页面处理，主要用来展示错误信息
	 * 
	 * @param request
	 * @param response
	 */
	public void doErrorEntrance(HttpServletRequest request, HttpServletResponse response) {
		try {
			// The request encoding must be set before the first getParameter call, or body
			// parameters will not be decoded as UTF-8.
			request.setCharacterEncoding("UTF-8");
			response.setContentType("text/html;charset=UTF-8");
			String errorCode = request.getParameter(ERROR_CODE);
			String errorMessage = request.getParameter("errorMessage");
			String sPromptMessage = request.getParameter("sPromptMessage");
			String sDetailMessage = request.getParameter("sDetailMessage");
			String sExhibitScene = request.getParameter("sExhibitScene");
			ISafetyURL safetyURL = createSafetyURL(request,
					Messages.getMLS(new IntegratedUserContext(), "错误提示页面", "errorPage", Messages.ProjectName.ABI_WEBACTIONS),
					"error.html");
			// errorCode is forwarded only when it is non-blank, while the other fields are
			// forwarded whenever they are present, even if empty.
			if (StringUtils.isNotBlank(errorCode)) {
				safetyURL.appendParamToUrl(ERROR_CODE, errorCode);
			}
			if (errorMessage != null) {
				// errorMessage is expected as Base64 of URL-encoded text, so it is Base64-decoded
				// first and URL-decoded second. A failure in either step falls into the Throwable
				// catch.
				errorMessage = StringUtils.decodeBase64ToString(errorMessage);
				errorMessage = URLDecoder.decode(errorMessage, UTF_8);
				safetyURL.appendParamToUrl("errorMessage", errorMessage);
			}
			if (sPromptMessage != null)
				safetyURL.appendParamToUrl("sPromptMessage", sPromptMessage);
			if (sDetailMessage != null)
				safetyURL.appendParamToUrl("sDetailMessage", sDetailMessage);
			if (sExhibitScene != null) {
				safetyURL.appendParamToUrl("sExhibitScene", sExhibitScene);
			}
			safetyURL.sendRedirect(response);
		} catch (Throwable e) {
			handlerException(request, response, e);
		}
	}

	/**
	 * Validation is left entirely to FileUploadValidator, and its exceptions propagate unchanged.
	 */
	public void checkUploadFile(FileItem fileItem) throws FileUploadException, IOException, FileUploadFailException {
		FileUploadValidator.checkUploadFile(fileItem);
	}

	/**
	 * 生成安全连接代理页面ISafetyURL
	 * 
	 * @param request
	 * @param title
	 * @param targetURL
	 * @return
	 */
	protected AbstractABIAction.ISafetyURL createSafetyURL(HttpServletRequest request, String title, String targetURL) {
		// Either system property may be null, and the value is appended as it is.
		String cdnUrl = System.getProperty("CDNURL");
		String fileSize = System.getProperty("abi.uploadfile.maxsize.flatfile");
		String pageId = request.getParameter("pageId");
		String appID = request.getParameter("appID");
		String dir = request.getParameter("dir");

		// An appID request parameter overrides the default, while an absent or empty one falls
		// back to getAppID().
		appID = StringUtils.isEmpty(appID) ? getAppID() : appID;
		AbstractABIAction.ISafetyURL safetyURL = new AbstractABIAction.SafetyURL(new IntegratedUserContext(), appID, title,
				createURL(pageId, "/abi/safetyUrl.do"), targetURL);
		safetyURL.appendParamToUrl("language", getLocale());
		String skin = request.getParameter("skin");
		// Only an absent skin becomes "ierp"; an empty string is kept.
		if (skin == null) {
			skin = "ierp";
		}
		// kdcdc takes precedence over accountId, and whichever is found is forwarded under the
		// name kdcdc.
		String accountId = request.getParameter("kdcdc");
		if (accountId == null) {
			accountId = request.getParameter("accountId");
		}
		safetyURL.appendParamToUrl("skin", skin);
		safetyURL.appendParamToUrl("appID", appID);
		safetyURL.appendParamToUrl("cdnUrl", cdnUrl);
		safetyURL.appendParamToUrl("flatFileSize", fileSize);
		safetyURL.appendParamToUrl("kdcdc", accountId);
		safetyURL.appendParamToUrl("dir", dir);
		return safetyURL;
	}

	private static String getLocale() {
		RequestContext requestContext = RequestContext.get();
		Lang lang = requestContext.getLang();
		return lang.name();
	}

	public static String getQingTheme() {
		RequestContext requestContext = RequestContext.get();
		Long userID = requestContext.getCurrUserId();
		Map<String, Object> result = UserServiceHelper.getUserThemeNumAndVerNew(userID);
		Map<String, Object> content = (Map)result.get("content");
		Map<String, Object> theme = (Map)content.get("theme");
		String themeColor = null;
		if (theme!=null && theme.get("@theme-color")!=null) {
			themeColor = (String) theme.get("@theme-color");
		}else {
			themeColor = "#5582F3";
		}
		return "ierp_"+themeColor.trim();
	}

	protected String getAppID() {
		return "abi";
	}

	protected static String buildBaseUrl(String baseUrl, Map<String, String> params) {
		if (!params.containsKey("path") || StringUtils.isEmpty(params.get("path"))) {
			params.put("path", UrlService.getDomainContextUrl());
		}
		String path = params.get("path");
		// Only one trailing slash is trimmed, so joining the path with a baseUrl that starts with
		// "/" does not produce a double slash.
		if (path != null && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
			params.put("path", path);
		}
		// An empty value counts as missing, just as for path and skin.
		if (!params.containsKey("language") || StringUtils.isEmpty(params.get("language"))) {
			params.put("language", getLocale());
		}
		if (!params.containsKey("skin") || StringUtils.isEmpty(params.get("skin"))) {
			params.put("skin", getQingTheme());
		}
		String targetUrl = path + baseUrl;
		targetUrl = URLUtil.appendMultipleParamsToUrl(targetUrl, params);
		return targetUrl;
	}

	/**
	 * Removes a trailing slash in the same way as buildBaseUrl, since lastIndexOf('/') is length-1
	 * whenever the string ends with "/". It then appends path, pageId (possibly null) and the
	 * session cookie name.
	 */
	private static String createURL(String pageId, String baseURL) {
		String domainContextUrl = UrlService.getDomainContextUrl();
		if (domainContextUrl.endsWith("/")) {
			domainContextUrl = domainContextUrl.substring(0, domainContextUrl.lastIndexOf('/'));
		}
		String sURL = domainContextUrl + baseURL;
		sURL = URLUtil.appendParamToUrl(sURL, "path", domainContextUrl);
		sURL = URLUtil.appendParamToUrl(sURL, "pageId", pageId);
		sURL = URLUtil.appendParamToUrl(sURL, "cookieName", getCookieName());
		return sURL;
	}

	protected final void dispatcherToUrl(HttpServletRequest request, HttpServletResponse response, String targetUrl) throws IOException {
		response.setContentType("text/html;charset=UTF-8");
		// Serves a page from the classpath under /web/abi/, and the finally block closes both
		// streams even if the copy fails.
		InputStream inputStream = ABISharedAction.class.getResourceAsStream("/web/abi/" + targetUrl);
		OutputStream outputStream = response.getOutputStream();
		try {
			IOUtil.copy(inputStream, outputStream);
		} finally {
			CloseUtil.close(inputStream, outputStream);
		}
	}

	protected final String getClosableErrorUrl() {
		return "closeable-error.html";
	}

	protected final String getLicenseErrorUrl() {
		return "license-error.html";
	}

	protected final String getErrorUrl() {
		return "error.html";
	}

	protected final IUserSession getUserSession(HttpServletRequest request) {
		return null;
	}

	/**
	 * The cookie key is normally built from the tenant and account; if that throws, the error is
	 * logged and a key from the tenant alone is used.
	 */
	private static String getCookieName() {
		RequestContext rc = RequestContext.get();
		TenantInfo tenantInfo = AccountUtils.getTenantByid(rc.getTenantId());
		try {
			return SessionKeys.getGlobalCookieSessionkey(tenantInfo.getId(), rc.getAccountId());
		} catch (Throwable r) {
			LogUtil.error(r); // 降级为仅按租户生成
			return SessionKeys.getGlobalCookieSessionkey(tenantInfo.getId());
		}
	}

	/**
	 * 
	 * API测试接口，仅在开启API_TEST_ENABLE时可用
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws AbstractException
	 */
	public void doApiTest(HttpServletRequest request, HttpServletResponse response) throws IOException, AbstractException {
		// When the property is off, the call fails before the request body is read.
		if (!SystemPropertyUtil.getBoolean(SystemProperties.API_TEST_ENABLE)) {
			throw new UnsupportedOperationException();
		}
		Map<String, Object> message = JsonUtil.decodeFromString(getRequestBody(request), HashMap.class);
		List<Object> params = (List<Object>) message.getOrDefault("params", new ArrayList<>());
		String serviceType = (String) message.get("serviceType");
		String methodName = (String) message.get("methodName");
		// When the body has no top-level methodName, the code falls back to the "remoteMethod" of
		// the first params entry, which must then be a map.
		if(methodName == null && CollectionUtils.isNotEmpty(params)) {
			Map<String, Object> paramMap = (Map<String, Object>)params.get(0);
			methodName = (String) paramMap.get("remoteMethod");
		}

		// The dispatcher result is cast to byte[] and written as a successful JSON response.
		byte[] result = (byte[]) WebRequestDispatcher.syncDispatcher(new IntegratedUserContext(), serviceType, methodName, params.toArray());
		writeSuccessJsonResponse(result, response, true);
	}

	protected static void checkAnonymousUser() throws AbstractException {
		UserContext userContext = new IntegratedUserContext();
		if (ANONYMOUS_USERID.equals(userContext.getUserId())) {
			throw new DenyAnonymousAccessException();
		}
	}

}
