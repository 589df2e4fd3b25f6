/*
 * Sends notifications through the message center and triggers a messaging operation on bills. Two
 * sendMessage overloads build a task message with a localized sender and tag, plus a link made
 * from PdsUrlUtil's base address and the current account. They send only when the old message
 * configuration is present, returning 0 otherwise. sendOrderMessage builds the same message
 * without links and always sends. The projectId and entityName overloads run a bill operation
 * instead of building a message.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.common.util.ApiConfigUtil;

/**
 * 发送消息
 *
 */
public class SendMessageUtils {

	private static final String ADM_MESSAGE_BASE = "adm_message_base";
	
	/**
	 * 发送消息
	 * @param userId 接收人
	 * @param pkValue 单据pkid
	 * @param billtype 单据编号
	 * @param title 标题
	 * @param content 内容
	 */
	public static long sendMessage(long userId,long pkValue,String billtype,String title,String content){
		// Returns the message center's result, or 0 when the old message configuration is absent
		// and nothing is sent.
		if (ApiConfigUtil.hasOldMsgConfig()) {
			// 消息中心发送消息
			MessageInfo message = new MessageInfo();
			message.setType("task");// 类型
			message.setTitle(title);// 标题
			// 接收者
			ArrayList<Long> receivers = new ArrayList<Long>();
			receivers.add(userId);
			message.setUserIds(receivers);
			message.setSenderName(ResManager.loadKDString("系统", "SendMessageUtils_0", "scm-pds-common", new Object[0]));// 发送者
			message.setEntityNumber(billtype);
			message.setOperation("view");// 操作为view-浏览
			message.setBizDataId(pkValue);// 要跳转的单据ID
			message.setTag(ResManager.loadKDString("重要，必读。", "SendMessageUtils_1", "scm-pds-common", new Object[0]));// 消息标签
			String clientUrl = PdsUrlUtil.getDomainContextUrl();
			String accountId = RequestContext.get().getAccountId();
			// Mobile and desktop links are the same bill-form address, with the bill id as pkId.
			message.setMobContentUrl(clientUrl + "?formId=" + billtype + "&pkId=" + pkValue+ "&accountId=" + accountId );// 消息链接地址
			message.setContentUrl(clientUrl
					+ "?formId=" + billtype + "&pkId=" + pkValue + "&accountId=" + accountId);
			message.setContent( content);
			return MessageCenterServiceHelper.sendMessage(message);		
		}
		return 0;
	}
	
	/**
	 * 发送消息
	 * @param userId 接收人
	 * @param pkValue 单据pkid
	 * @param billtype 单据编号
	 * @param title 标题
	 * @param content 内容
	 * @param baseType 单据type
	 */
	public static long sendMessage(long userId,long pkValue,String billtype,String title,String content,String baseType){
		if (ApiConfigUtil.hasOldMsgConfig()) {
			MessageInfo message = new MessageInfo();
			message.setType("task");// 类型
			message.setTitle(title);// 标题
			// 接收者
			ArrayList<Long> receivers = new ArrayList<Long>();
			receivers.add(userId);
			message.setUserIds(receivers);
			message.setSenderName(ResManager.loadKDString("系统", "SendMessageUtils_0", "scm-pds-common", new Object[0]));// 发送者
			message.setEntityNumber(billtype);
			message.setOperation("view");// 操作为view-浏览
			message.setBizDataId(pkValue);// 要跳转的单据ID
			message.setTag(ResManager.loadKDString("重要，必读。", "SendMessageUtils_1", "scm-pds-common", new Object[0]));// 消息标签
			String clientUrl = PdsUrlUtil.getDomainContextUrl();
			String accountId = RequestContext.get().getAccountId();
			// This variant links to the list form for billtype rather than to the bill itself,
			// passing pkId and basetype as extra parameters.
			message.setMobContentUrl(clientUrl + "?formId=bos_list&type=list&billFormId=" + billtype
					+ "&pkId=" + pkValue + "&basetype=" + baseType + "&accountId=" + accountId);// 消息链接地址
			message.setContentUrl(clientUrl + "?formId=bos_list&type=list&billFormId=" + billtype
					+ "&pkId=" + pkValue + "&basetype=" + baseType + "&accountId=" + accountId);
			message.setContent(content);
			return MessageCenterServiceHelper.sendMessage(message);
		}
		return 0;
	}
	
	/**
	 * 发送消息
	 * @param userId 接收人
	 * @param pkValue 单据pkid
	 * @param billtype 单据编号
	 * @param title 标题
	 * @param content 内容
	 */
	public static long sendOrderMessage(long userId,long pkValue,String billtype,String title,String content){
		// Unlike the overloads above, this sends regardless of the message configuration and sets
		// no content links.
		MessageInfo message = new MessageInfo();
		message.setType("task");// 类型
		message.setTitle(title);// 标题
		// 接收者
		ArrayList<Long> receivers = new ArrayList<Long>();
		receivers.add(userId);
		message.setUserIds(receivers);
		message.setSenderName(ResManager.loadKDString("系统", "SendMessageUtils_0", "scm-pds-common", new Object[0]));// 发送者
		message.setEntityNumber(billtype);
		message.setOperation("view");// 操作为view-浏览
		message.setBizDataId(pkValue);// 要跳转的单据ID
		message.setTag(ResManager.loadKDString("重要，必读。", "SendMessageUtils_1", "scm-pds-common", new Object[0]));// 消息标签
		message.setContent(content);
		return MessageCenterServiceHelper.sendMessage(message);
	}
	
	public static long sendMessage(MessageInfo message) {
		return MessageCenterServiceHelper.sendMessage(message);
	}
	
	/**
     * 删除消息中心中的待办
     * @param msgIds
     */
    public static void deleteMessage(List<Object> msgIds) {
    	MessageCenterServiceHelper.deleteMessage(msgIds);
    }
    
    /**
	 * 项目消息提醒
	 */
	public static void sendMessage(long projectId, String operationKey){
		// Runs operationKey on the pds_sendmessage entity, with projectId as the bill id.
		sendMessage("pds_sendmessage", projectId, operationKey);
	}
	
	public static void sendMessage(String entityName, long billId, String operationKey)
	{
		// Executes operationKey for the single bill id with the option variables below. The result
		// of executeOperate is not returned to the caller.
		OperateOption option = OperateOption.create();
		option.setVariableValue("isStrict", String.valueOf(false));
		option.setVariableValue("ishasright", String.valueOf(true));
		option.setVariableValue("WF", String.valueOf(false));
		OperationServiceHelper.executeOperate(operationKey, entityName, new Object[] { Long.valueOf(billId) }, option);
	}
}
