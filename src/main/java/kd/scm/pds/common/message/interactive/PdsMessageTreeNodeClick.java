/*
 * Handles clicks on the letter tree. Root nodes (TREE_KEYS) and ids that are not a supplier id are
 * ignored. Otherwise the code finds the supplier's row in lettersentry, saves the current content
 * state and closes open content tabs, then opens a tab for that supplier. The page parameters come
 * from the context's cached map for that supplier when present. Otherwise
 * PdsMessageFacade.setParamMap builds them from the row and its send types.
 */
package kd.scm.pds.common.message.interactive;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.constant.PdsMessageConstant;
import kd.scm.pds.common.message.IPdsMessageInteractive;
import kd.scm.pds.common.message.PdsMessageContext;
import kd.scm.pds.common.message.PdsMessageFacade;
import kd.scm.pds.common.message.PdsMessageUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 信函树节点点击：根节点（信函类型）不处理；供应商节点（节点id为供应商id）保存当前内容状态、关闭已打开的内容页，
 * 并打开该供应商的信函内容页
 */
public class PdsMessageTreeNodeClick implements IPdsMessageInteractive {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsMessageContext context) {
		String treeNodeId = context.getTreeNodeId();
		if (StringUtils.isBlank(treeNodeId) || PdsMessageConstant.TREE_KEYS().contains(treeNodeId)) {
			return;
		}
		// A node id that converts to zero is treated as no supplier.
		long supplierId = PdsCommonUtils.object2Long(treeNodeId);
		if (supplierId == 0) {
			return;
		}
		DynamicObject row = getLettersRow(context, supplierId);
		if (null == row) {
			return;
		}
		// State is saved and old tabs are removed before the new page opens.
		PdsMessageUtils.setNoticeContentSaveStatus(context);
		PdsMessageUtils.removeAllHisTabPage(context);

		String lettersType = row.getString("letterstype");
		// The send type is looked up by the row's letter type for the source bill. It may be null,
		// or hold several comma-separated types.
		String sendType = PdsMessageUtils.getSendTypeBySrcBillType(context).get(lettersType);
		Map<String, Object> params = new HashMap<>(32);
		Map<Long, Map<String, Object>> lettersSupMap = context.getLettersSupMap();
		if (null != lettersSupMap && null != lettersSupMap.get(supplierId)) {
			// The cached values are copied into a new map, so the puts below do not change the
			// cache.
			params.putAll(lettersSupMap.get(supplierId));
		} else {
			params.put("sendtype", sendType);
			PdsMessageFacade.setParamMap(context, params, null == sendType ? new String[0] : sendType.split(","), row);
		}
		// supplierid and sendtype always override whatever the cache or setParamMap supplied.
		params.put("supplierid", supplierId);
		params.put("sendtype", sendType);
		// The row was matched on this supplier, so the reference is present here.
		DynamicObject supplier = row.getDynamicObject("letterssupplier");
		PdsMessageUtils.openContentPage(context, supplier.getString("name"), params, 1);
	}

	/**
	 * 该供应商的信函分录行
	 */
	private DynamicObject getLettersRow(PdsMessageContext context, long supplierId) {
		// Returns the first row whose supplier primary key equals the id. It returns null when
		// there is no bill or no match.
		DynamicObject billObj = context.getBillObj();
		if (null == billObj) {
			return null;
		}
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("lettersentry");
		for (DynamicObject row : rows) {
			DynamicObject supplier = row.getDynamicObject("letterssupplier");
			if (null != supplier && PdsCommonUtils.object2Long(supplier.getPkValue()) == supplierId) {
				return row;
			}
		}
		return null;
	}
}
