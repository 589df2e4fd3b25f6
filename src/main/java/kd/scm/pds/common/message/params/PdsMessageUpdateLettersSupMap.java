/*
 * Fills in portal content and title in the per-supplier letter map already held by the context.
 * The map's inner maps are changed in place, so the context sees the results. Only suppliers in
 * "supplierentry" that have an entry whose letter type equals the context's letter type are
 * handled. Only the "portal" send type does any work. For each such supplier, the bill's portal
 * template text is first rebuilt through PdsMessageFacade. It is then placed on the template and
 * decorated by a notice plugin. Afterwards the template's original text is put back.
 */
package kd.scm.pds.common.message.params;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pds.common.constant.PdsMessageConstant;
import kd.scm.pds.common.message.IPdsMessageParams;
import kd.scm.pds.common.message.PdsMessageContext;
import kd.scm.pds.common.message.PdsMessageFacade;
import kd.scm.pds.common.message.PdsMessageUtils;
import kd.scm.pds.common.noticetpl.IPdsNoticeInterface;
import kd.scm.pds.common.noticetpl.PdsNoticeTplContext;
import kd.scm.pds.common.noticetpl.PdsNoticeTplFactory;
import kd.scm.pds.common.util.PdsNoticeContentUtil;

/**
 * 更新消息模板参数集合
 */
public class PdsMessageUpdateLettersSupMap implements IPdsMessageParams {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsMessageContext context) {
		// 更新供应商消息模板信息集合
		this.updateLettersSupMap(context);
	}

	private void updateLettersSupMap(PdsMessageContext context) {
		Map<Long, Map<String, Object>> lettersSupMap = context.getLettersSupMap();

		String lettersType = context.getLettersType();
		String msgType = context.getSendType();
		// The business type maps the letter type to the prefix of the bill fields read below, such
		// as bizType + "title" and bizType + "portaltpl".
		String bizType = PdsMessageConstant.LETTERTYPE_BIZTYPE_MAP().get(lettersType);
		// The send type is a comma-separated list. For example, "portal,email" gives two entries,
		// and only "portal" reaches a working case.
		String[] msgTypes = msgType.split(",");
		DynamicObject notifyObj = context.getBillObj();
		// The title is read once and shared by every supplier.
		Object title = notifyObj.get(bizType + "title");

		DynamicObjectCollection supplierColls = notifyObj.getDynamicObjectCollection("supplierentry");
		for (DynamicObject supplierRow : supplierColls) {
			// 是否发送的标记不影响处理
			if (!supplierRow.getBoolean("issend")) {
			}

			DynamicObject supplier = supplierRow.getDynamicObject("supplier");
			long supplierId = supplier.getLong("id");

			// Suppliers with no entry in the letter map are skipped.
			Map<String, Object> params = lettersSupMap.get(supplierId);
			if (null == params) {
				continue;
			}

			Object currLettersType = params.get("letterstype");
			// Skips entries with no letter type, or a letter type different from the one being
			// sent.
			if (null == currLettersType || !lettersType.equals(currLettersType.toString())) {
				continue;
			}

			// These values go to the notice plugin through getContent: the supplier object, its
			// letter type and the context's only-show-win-detail flag.
			Map<String, Object> paramMap = new HashMap<String, Object>(2);
			paramMap.put("supplier", supplier);
			paramMap.put("letterstype", currLettersType);
			paramMap.put("isOnlyShowWinDetail", context.isOnlyShowWinDetail());

			// Created once per supplier and reused for each send type of that supplier.
			Map<String, Object> rebuildParamMap = new HashMap<String, Object>(2);
			for (String type : msgTypes) {

				DynamicObject tpl = null;
				String content = "";
				String rebuidContent = "";
				switch (type) {
				case "portal":
					tpl = (DynamicObject) notifyObj.get(bizType + "portaltpl");
					content = tpl.getString("content");
					// The facade returns nothing here. It leaves its result on the context, which
					// is read on the next line.
					PdsMessageFacade.rebuidContent(context, rebuildParamMap, content, supplier);
					rebuidContent = context.getRebuidContent();
					rebuidContent = PdsNoticeContentUtil.updateContentTplKey(rebuidContent,
							PdsMessageUtils.getSrcBillType(context));
					// getContent reads the text from the template object, so the rebuilt text must
					// be placed on it first.
					tpl.set("content", rebuidContent);

					rebuidContent = this.getContent(PdsMessageUtils.getSrcBillObj(context), tpl, paramMap);
					// 还原模板原始内容
					tpl.set("content", content);
					// params is the inner map held by the context's letter map, so this write
					// updates the context directly.
					params.put("portalcontent", rebuidContent);
					params.put("portaltitle", title);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Wraps the template and the source bill in a PdsNoticeTplContext. The entity key is set to
	 * the source bill's type name and the content template is set from the template's current
	 * text. PdsNoticeTplFactory then picks a plugin for that context, and the plugin's decorated
	 * text is returned.
	 */
	private String getContent(DynamicObject srcBillObj, DynamicObject tpl, Map<String, Object> paramMap) {

		PdsNoticeTplContext noticeContext = new PdsNoticeTplContext(tpl, srcBillObj);
		noticeContext.setEntityKey(srcBillObj.getDynamicObjectType().getName());
		noticeContext.setContentTpl(tpl.getString("content"));
		noticeContext.setParamMap(paramMap);
		IPdsNoticeInterface pdsNoticePlugin = PdsNoticeTplFactory.getPdsNoticePluginInstance(noticeContext);
		String contents = pdsNoticePlugin.decorateContent(noticeContext);
		return contents;
	}
}
