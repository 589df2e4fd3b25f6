/*
 * Narrows win rules by the source type from the context: for BID, BID2, BID3, BID4, SCHEME_AWARD
 * and SCHEME_AWARD2 it keeps only the rule whose number is WinRuleEnums.OVERALL_SCORE_HIGHT, the
 * same number the enquiry-type filter excludes.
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
 * 		来源类型过滤2
 * </p>
 */
public class WinruleFilterByScourceType2 implements IExtFilterPlugin {


	private static final long serialVersionUID = 1L;

	@Override
	public Map<String, Object> getQFilter(ExtFilterContext context) {
		long sourceTypeId = ExtFilterUtils.getSourceTypeIdFromContext(context);
		// A source type of 0 returns null without building the set.
		if(sourceTypeId==0) return null;
		// Left null for a non-zero type outside the set, and still passed to getQFilterMap, whose
		// result is returned.
		QFilter qfilter=null;
		Set<Long> sourceTypeSet = SourceTypeEnums.getIds(Long.valueOf(SourceTypeEnums.BID.getId()), Long.valueOf(SourceTypeEnums.BID2.getId()), Long.valueOf(SourceTypeEnums.BID3.getId()), Long.valueOf(SourceTypeEnums.BID4.getId()), Long.valueOf(SourceTypeEnums.SCHEME_AWARD.getId()), Long.valueOf(SourceTypeEnums.SCHEME_AWARD2.getId()));
		if(sourceTypeSet.contains(Long.valueOf(sourceTypeId))) qfilter=new QFilter("number", "=", WinRuleEnums.OVERALL_SCORE_HIGHT.getValue());
		return getQFilterMap(qfilter,null);
	}
}
