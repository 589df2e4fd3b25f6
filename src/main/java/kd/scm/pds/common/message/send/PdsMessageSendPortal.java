/*
 * Sends portal messages for each letter row, but only on the send and audit operations. For each
 * row with a supplier, it picks the title and content, falling back to the bill header, then gets
 * recipients from getSupplierUserIds. It sends one message per row to those users. Rows with no
 * recipients or blank content are skipped without notice.
 */
package kd.scm.pds.common.message.send;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.pds.common.message.IPdsMessageSend;
import kd.scm.pds.common.message.PdsMessageContext;
import kd.scm.pds.common.util.MessageUtil;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 门户待办发送：发送或审核时，按信函分录向每个供应商的用户（供应商分录指定的供应商用户及商家管理员）发送门户消息，
 * 标题和内容取分录的门户标题、门户内容，为空时取单据的标题、内容
 */
public class PdsMessageSendPortal implements IPdsMessageSend {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsMessageContext context) {
		String opKey = context.getOpKey();
		if (!"send".equals(opKey) && !"audit".equals(opKey)) {
			return;
		}
		DynamicObject billObj = context.getBillObj();
		if (null == billObj) {
			return;
		}
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("lettersentry");
		for (DynamicObject row : rows) {
			DynamicObject supplier = row.getDynamicObject("letterssupplier");
			if (null == supplier) {
				continue;
			}
			String title = row.getString("portaltitle");
			if (StringUtils.isBlank(title)) {
				// getString returns null when the bill type has no such field, so a missing header
				// field acts like a blank one.
				title = getString(billObj, "title");
			}
			String content = row.getString("portalcontent");
			if (StringUtils.isBlank(content)) {
				content = getString(billObj, "content");
			}
			List<Long> userIds = getSupplierUserIds(billObj, supplier);
			// A blank title does not stop sending. Only recipients and content are checked.
			if (userIds.isEmpty() || StringUtils.isBlank(content)) {
				continue;
			}
			MessageUtil.sendPortalMsg(title, content, userIds);
		}
	}

	/**
	 * 供应商分录指定的供应商用户（pur_supuser）对应的用户，加上供应商所属商家的启用管理员（有指定用户时按参数决定是否加入）；
	 * 采购代理行（issend 为否）只在参数允许向代理供应商用户发消息时才有接收人
	 */
	protected List<Long> getSupplierUserIds(DynamicObject billObj, DynamicObject supplier) {
		long supplierId = PdsCommonUtils.object2Long(supplier.getPkValue());
		Set<Long> supUserIds = new HashSet<>(8);
		for (DynamicObject supplierRow : billObj.getDynamicObjectCollection("supplierentry")) {
			// Every supplier-entry row for this supplier is merged, so duplicate rows add their
			// users together.
			if (PdsCommonUtils.getBaseDataId(supplierRow, "supplier") != supplierId) {
				continue;
			}
			// One row with issend off returns an empty list when the parameter forbids messages to
			// agent users. This holds even if another row for the same supplier allows sending.
			if (!supplierRow.getBoolean("issend") && !MessageUtil.isSendMsgAgentSupUser()) {
				return new ArrayList<>();
			}
			for (DynamicObject userRow : supplierRow.getDynamicObjectCollection("supplieruser")) {
				supUserIds.add(userRow.getLong("fbasedataid_id"));
			}
		}
		// Removes zero so it is never passed on as a supplier-user id.
		supUserIds.remove(0L);
		Set<Long> userIds = new HashSet<>(8);
		// Fills userIds with the users behind the collected supplier-user ids.
		PdsCommonUtils.getSupUser(supUserIds, userIds);
		long bizPartnerId = BizPartnerUtil.getBizPartnerBySupplier(supplierId);
		if (bizPartnerId > 0) {
			// Both collections are sets, so a user who is both listed and an admin receives the
			// message once.
			userIds.addAll(MessageUtil.getEnableAdminSupUserIdsByBizPartner(PdsCommonUtils.buildSet(bizPartnerId), supUserIds));
		}
		return new ArrayList<>(userIds);
	}

	private String getString(DynamicObject obj, String field) {
		// The property list is checked first, so a bill type without the field yields null instead
		// of an error from getString.
		return obj.getDataEntityType().getProperties().containsKey(field) ? obj.getString(field) : null;
	}
}
