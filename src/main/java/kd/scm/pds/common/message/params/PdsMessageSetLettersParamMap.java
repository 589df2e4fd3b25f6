/*
 * Copies one letter row into the context's shared parameter map. For each send type it copies the
 * content, title and paramjson fields, then the row's letter type, phone number, work number,
 * address id and cc id. Nothing happens unless both a map and a row are present.
 */
package kd.scm.pds.common.message.params;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.message.IPdsMessageParams;
import kd.scm.pds.common.message.PdsMessageContext;

/**
 * 信函参数：把信函分录行中各发送方式的内容、标题、参数，以及信函类型和联系方式放入参数集合
 */
public class PdsMessageSetLettersParamMap implements IPdsMessageParams {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsMessageContext context) {
		this.setLettersParamMap(context);
	}

	/**
	 * The param map is shared by all rows of one letter type, so each row overwrites the keys it
	 * sets. Blank send types (from a multi-select value such as ",portal,email,") are skipped.
	 */
	protected void setLettersParamMap(PdsMessageContext context) {
		Map<String, Object> paramMap = context.getParamMap();
		DynamicObject row = context.getRow();
		if (null == paramMap || null == row) {
			return;
		}
		String[] types = context.getTypes();
		if (null != types) {
			for (String type : types) {
				if (StringUtils.isBlank(type)) {
					continue;
				}
				// The trimmed type is the field prefix: "portal" reads portalcontent, portaltitle
				// and portalparamjson from the row and writes them under the same keys.
				String sendType = type.trim();
				paramMap.put(sendType + "content", row.getString(sendType + "content"));
				paramMap.put(sendType + "title", row.getString(sendType + "title"));
				paramMap.put(sendType + "paramjson", row.getString(sendType + "paramjson"));
			}
		}
		paramMap.put("letterstype", row.getString("letterstype"));
		paramMap.put("phonenumber", row.getString("phonenumber"));
		paramMap.put("worknumber", row.getString("worknumber"));
		// addressid and ccid are stored as raw values, not as strings.
		paramMap.put("addressid", row.get("addressid"));
		paramMap.put("ccid", row.get("ccid"));
	}
}
