/*
 * Connects platform websocket events to the ABI websocket protocol, acting only on identify types
 * that start with "ABI". On connect it sends a ready message. On each message it first rebuilds
 * the thread's RequestContext from the attributes stored in the session, then passes the message
 * to onRequestMessage with a fresh IntegratedUserContext. Outgoing messages are sent through a
 * ServerMessageSender4WS created per identify type.
 */
package kd.bos.web.abi;

import com.kingdee.abi.common.framework.model.server.ServerWebsocketIsReadyMessage;
import com.kingdee.abi.common.framework.web.IServerMessageSender;
import com.kingdee.abi.common.framework.web.ws.AbstractWebSocket;
import com.kingdee.abi.common.init.InitializeHelper;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.mservice.abishared.common.context.IntegratedUserContext;
import kd.bos.msgjet.websocket.MsgWebSocket;
import kd.bos.msgjet.websocket.WebSocketObject;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.web.abi.impl.ServerMessageSender4WS;

public class WebSocketListener extends AbstractWebSocket implements kd.bos.msgjet.websocket.WebSocketListener {
	static {
		InitializeHelper.initializeOnStart();
	}

	/**
	 * 当WebSocket链接建立成功后，向浏览器发送ServerWebsocketIsReadyMessage
	 * 
	 */
	@Override
	public void onConnect(WebSocketObject webSocketObject) {
		String identifyType = webSocketObject.getIdentifyType();
		// Connections with any other identify type are ignored.
		if (identifyType != null && identifyType.startsWith("ABI")) {
			MsgWebSocket.sendMessage(identifyType, ServerWebsocketIsReadyMessage.createEncodeMessage());
		}

	}

	// 根据会话信息初始化当前线程的RequestContext
	private void initRequestContext(String sessionId) {
		// Only the listed attributes are read from the session store.
		SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
		Map<String, String> sessionInfo = sessionDAO.getAttributesAsMap(new String[] { "tenantId", "userId", "requestId", "client",
				"userType", "uid", "userName", "userOpenId", "orgId", "accountId" });
		String userId = sessionInfo.get("userId");
		RequestContext requestContext = RequestContext.create();
		requestContext.setRequestId(sessionInfo.get("requestId"));
		// A new trace id is generated for each message rather than taken from the session.
		requestContext.setTraceId(TraceIdUtil.createTraceIdString());
		requestContext.setClient(sessionInfo.get("client"));
		requestContext.setAccountId(sessionInfo.get("accountId"));
		requestContext.setUserId(userId);
		requestContext.setUserType(sessionInfo.get("userType"));
		requestContext.setUid(sessionInfo.get("uid"));
		String userOpenId = sessionInfo.get("userOpenId");
		requestContext.setUserOpenId(userOpenId);
		String orgId = sessionInfo.get("orgId");
		// orgId must be numeric text, since Long.parseLong throws NumberFormatException for null
		// or non-numeric values and the message is then not handled.
		requestContext.setOrgId(Long.parseLong(orgId));
		String userName = sessionInfo.get("userName");
		requestContext.setUserName(userName);
		requestContext.setTenantId(sessionInfo.get("tenantId"));
		requestContext.setGlobalSessionId(sessionId);
	}

	/**
	 * 当WebSocket收到ABI消息后，初始化请求上下文并处理该请求消息
	 * 
	 */
	public void onMessage(WebSocketObject webSocketObject, String message) {
		String sessionId = webSocketObject.getSessionId();
		String identifyType = webSocketObject.getIdentifyType();
		if (sessionId != null && identifyType != null && identifyType.startsWith("ABI")) {
			// The RequestContext is set up for this thread before the user context is created and
			// the message is dispatched.
			initRequestContext(sessionId);
			IntegratedUserContext userContext = new IntegratedUserContext();
			onRequestMessage(userContext, identifyType, message);
		}
	}

	/**
	 * No cleanup is done when the socket closes.
	 */
	public void onClose(WebSocketObject webSocketObject) {
	}

	@Override
	protected IServerMessageSender createServerMessageSender(String identifyType) {
		return new ServerMessageSender4WS(identifyType);
	}

}
