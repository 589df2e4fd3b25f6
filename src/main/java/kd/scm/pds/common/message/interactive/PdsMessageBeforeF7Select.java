/*
 * Restricts the letter-template lookup list before it opens. process splits the clicked field's
 * key into a business type and a template key. Only when both are recognized does it call
 * setDocTplFilter, which sets the list filter on source bill type, send type, letter type, the
 * enabled flag and, when a project is found, the project's template scope. Fields whose key does
 * not split that way get no filter.
 */
package kd.scm.pds.common.message.interactive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.constant.PdsMessageConstant;
import kd.scm.pds.common.message.IPdsMessageInteractive;
import kd.scm.pds.common.message.PdsMessageContext;
import kd.scm.pds.common.message.PdsMessageUtils;
import kd.scm.pds.common.util.PdsDocTplUtil;

/**
 * 信函模板（&lt;业务类型&gt;&lt;发送方式&gt;tpl，如 winportaltpl）选择前过滤：
 * 来源单据业务节点、发送方式、信函类型匹配，已启用，且在项目的模板适用范围内
 */
public class PdsMessageBeforeF7Select implements IPdsMessageInteractive {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsMessageContext context) {
		BeforeF7SelectEvent evt = context.getBeforef7evt();
		if (null == evt || !(evt.getSource() instanceof Control)) {
			return;
		}
		String fieldKey = ((Control) evt.getSource()).getKey();
		// Keys match by prefix: for "winportaltpl" with business type "win", tplKey is
		// "portaltpl", which must exactly equal one of TPL_TYPES.
		for (String bizType : PdsMessageConstant.BIZ_TYPES()) {
			if (null == fieldKey || !fieldKey.startsWith(bizType)) {
				continue;
			}
			String tplKey = fieldKey.substring(bizType.length());
			for (String tplType : PdsMessageConstant.TPL_TYPES()) {
				if (tplType.equals(tplKey)) {
					setDocTplFilter(context, evt, bizType, tplKey);
					// The first match wins. Returning here stops other business types that are
					// also a prefix from being tried.
					return;
				}
			}
		}
	}

	protected void setDocTplFilter(PdsMessageContext context, BeforeF7SelectEvent evt, String bizType, String tplKey) {
		QFilter filter = new QFilter("biznode.bizobject", QCP.equals, PdsMessageUtils.getSrcBillType(context));
		filter.and("sendtype.number", QCP.equals, PdsMessageUtils.getSendTypeNumber(tplKey));
		// The letter type comes from the business type through a map. A business type missing from
		// the map puts a null into this condition.
		filter.and("letterstype", QCP.equals, PdsMessageConstant.BIZTYPE_LETTERTYPE_MAP().get(bizType));
		filter.and("enable", QCP.equals, "1");
		DynamicObject projectObj = PdsMessageUtils.getProjectObj(context);
		// With no project, or no scope filter for it, the list is not limited by template scope.
		QFilter scopeFilter = null == projectObj ? null : PdsDocTplUtil.getTplScopeFilter(projectObj);
		if (null != scopeFilter) {
			filter.and(scopeFilter);
		}
		// The cast assumes the selector opens a list form.
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
		showParameter.getListFilterParameter().setFilter(filter);
	}
}
