package kd.scm.pds.common.message.send;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.message.IPdsMessageSend;
import kd.scm.pds.common.message.PdsMessageContext;
import kd.scm.pds.common.util.MessageUtil;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 门户待办发送：发送或审核时，按信函分录向每个供应商的用户（分录指定的供应商用户，否则为供应商商家的管理员）发送门户消息，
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
				title = getString(billObj, "title");
			}
			String content = row.getString("portalcontent");
			if (StringUtils.isBlank(content)) {
				content = getString(billObj, "content");
			}
			List<Long> userIds = getSupplierUserIds(row, supplier);
			if (userIds.isEmpty() || StringUtils.isBlank(content)) {
				continue;
			}
			MessageUtil.sendPortalMsg(title, content, userIds);
		}
	}

	/**
	 * 分录指定的供应商用户；未指定时为供应商所属商家的启用管理员
	 */
	protected List<Long> getSupplierUserIds(DynamicObject row, DynamicObject supplier) {
		Set<Long> userIds = new HashSet<>(8);
		if (row.getDataEntityType().getProperties().containsKey("supplieruser")) {
			Object value = row.get("supplieruser");
			if (value instanceof DynamicObjectCollection) {
				for (DynamicObject userRow : (DynamicObjectCollection) value) {
					userIds.add(userRow.getLong("fbasedataid_id"));
				}
			} else if (value instanceof DynamicObject) {
				userIds.add(PdsCommonUtils.object2Long(((DynamicObject) value).getPkValue()));
			}
		}
		userIds.remove(0L);
		if (userIds.isEmpty()) {
			DynamicObject supplierRow = QueryServiceHelper.queryOne("bd_supplier", "bizpartner",
					new QFilter[] { new QFilter("id", "=", supplier.getPkValue()) });
			long bizPartnerId = null == supplierRow ? 0 : supplierRow.getLong("bizpartner");
			if (bizPartnerId > 0) {
				userIds.addAll(MessageUtil.getEnableAdminSupUserIdsByBizPartner(PdsCommonUtils.buildSet(bizPartnerId), null));
			}
		}
		return new ArrayList<>(userIds);
	}

	private String getString(DynamicObject obj, String field) {
		return obj.getDataEntityType().getProperties().containsKey(field) ? obj.getString(field) : null;
	}
}
