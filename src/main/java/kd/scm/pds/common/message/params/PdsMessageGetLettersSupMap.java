/*
 * Builds a per-supplier lookup of letter settings from the bill's "lettersentry" rows and stores
 * it on the context. Each row is read as a supplier id plus 18 string values: the letter type,
 * phone and work numbers, and content, title and param JSON for the portal, email, message, yzj
 * and weixin channels. PdsMessageUpdateLettersSupMap later reads this map from the context through
 * getLettersSupMap.
 */
package kd.scm.pds.common.message.params;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pds.common.message.IPdsMessageParams;
import kd.scm.pds.common.message.PdsMessageContext;
import kd.scm.pds.common.util.PdsCommonUtils;

/*
 * 获取供应商信函类型
 *
 */
public class PdsMessageGetLettersSupMap implements IPdsMessageParams {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsMessageContext context) {
		// 获取供应商消息模板信息集合
		this.getLettersEntrySupMap(context);
	}

	protected void getLettersEntrySupMap(PdsMessageContext context) {
		DynamicObject notifyObj = context.getBillObj();
		// Keyed by supplier id. An empty "lettersentry" collection yields an empty map, not null.
		Map<Long, Map<String, Object>> lettersSupMap = new HashMap<Long, Map<String, Object>>();
		DynamicObjectCollection rows = notifyObj.getDynamicObjectCollection("lettersentry");
		for (DynamicObject row : rows) {

			// The supplier id is taken through PdsCommonUtils.getBaseDataId from the
			// "letterssupplier" base-data field of the row.
			long supplierId = PdsCommonUtils.getBaseDataId(row, "letterssupplier");

			Map<String, Object> paramsMap = new HashMap<String, Object>(16);
			paramsMap.put("letterstype", row.getString("letterstype"));

			paramsMap.put("phonenumber", row.getString("phonenumber"));
			paramsMap.put("worknumber", row.getString("worknumber"));
			paramsMap.put("portalcontent", row.getString("portalcontent"));
			paramsMap.put("portaltitle", row.getString("portaltitle"));
			paramsMap.put("portalparamjson", row.getString("portalparamjson"));
			paramsMap.put("emailcontent", row.getString("emailcontent"));
			paramsMap.put("emailtitle", row.getString("emailtitle"));
			paramsMap.put("emailparamjson", row.getString("emailparamjson"));
			paramsMap.put("messagecontent", row.getString("messagecontent"));
			paramsMap.put("messagetitle", row.getString("messagetitle"));

			paramsMap.put("messageparamjson", row.getString("messageparamjson"));
			paramsMap.put("yzjcontent", row.getString("yzjcontent"));
			paramsMap.put("yzjtitle", row.getString("yzjtitle"));
			paramsMap.put("yzjparamjson", row.getString("yzjparamjson"));

			paramsMap.put("weixincontent", row.getString("weixincontent"));
			paramsMap.put("weixintitle", row.getString("weixintitle"));
			paramsMap.put("weixinparamjson", row.getString("weixinparamjson"));

			// If two rows have the same supplier id, the later row replaces the earlier one.
			lettersSupMap.put(supplierId, paramsMap);
		}

		// Replaces any map already held by the context.
		context.setLettersSupMap(lettersSupMap);
	}
}
