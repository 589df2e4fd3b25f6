/*
 * For the SELL_OFF source type, keeps only the win rule whose number is WinRuleEnums.OTHER; a type
 * of 0 returns null, and any other type passes a null filter to getQFilterMap.
 */
package kd.scm.pds.common.extfilter.winrule;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.enums.WinRuleEnums;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;

/**
 * <p>
 * 		来源类型过滤3
 * </p>
 */
public class WinruleFilterByScourceType3 implements IExtFilterPlugin {

	private static final long serialVersionUID = 1L;

	@Override
	public Map<String, Object> getQFilter(ExtFilterContext context) {
		long sourceTypeId = ExtFilterUtils.getSourceTypeIdFromContext(context);
		if(sourceTypeId==0) return null;
		QFilter qfilter=null;
		if(SourceTypeEnums.getIds(SourceTypeEnums.SELL_OFF.getId()).contains(Long.valueOf(sourceTypeId))) qfilter=new QFilter("number", "=",WinRuleEnums.OTHER.getValue());
		return getQFilterMap(qfilter,null);
	}

}
