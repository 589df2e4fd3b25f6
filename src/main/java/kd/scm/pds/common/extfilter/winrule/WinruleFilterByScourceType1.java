/*
 * Narrows win rules by the source type from the context: for ENQUIRY, ENQUIRY2, ENQUIRY3,
 * NEGOTIATE, CONSULT and COMPARE it excludes the rule whose number is
 * WinRuleEnums.OVERALL_SCORE_HIGHT.
 */
package kd.scm.pds.common.extfilter.winrule;

import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.enums.WinRuleEnums;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;

/**
 * <p>
 *     来源类型过滤
 * </p>
 */
public class WinruleFilterByScourceType1 implements IExtFilterPlugin {

	private static final long serialVersionUID = 1L;

	@Override
	public Map<String, Object> getQFilter(ExtFilterContext context) {
			long sourceTypeId = ExtFilterUtils.getSourceTypeIdFromContext(context);
			// A source type of 0 returns null at once, before any set is built.
			if(sourceTypeId==0) return null;
			// qfilter stays null for a non-zero type outside the set, so getQFilterMap is still
			// called and its result returned rather than null.
			QFilter qfilter=null;
			Set<Long> sourceTypeSet = SourceTypeEnums.getIds(Long.valueOf(SourceTypeEnums.ENQUIRY.getId()), Long.valueOf(SourceTypeEnums.ENQUIRY2.getId()), Long.valueOf(SourceTypeEnums.ENQUIRY3.getId()), Long.valueOf(SourceTypeEnums.NEGOTIATE.getId()), Long.valueOf(SourceTypeEnums.CONSULT.getId()), Long.valueOf(SourceTypeEnums.COMPARE.getId()));
			if(sourceTypeSet.contains(Long.valueOf(sourceTypeId))) qfilter=new QFilter("number", "!=",WinRuleEnums.OVERALL_SCORE_HIGHT.getValue());
			return getQFilterMap(qfilter,null);
	}

}
