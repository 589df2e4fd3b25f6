/*
 * Assembles the query filter used when inviting suppliers. A context carrying the form view and
 * its project object is filled first. A base filter and description are then read from the
 * pds_extfilter grid configuration, keyed by the ISupplierScheme simple name. Each registered
 * extension plugin then receives the context in turn before its filter is returned.
 */
package kd.scm.pds.common.supplierscheme;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extfilter.ExtFilterFactory;
import kd.scm.pds.common.extfilter.FilterGridUtils;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SupplierSchemeUtils {
	/**
	 * 获取过滤条件
	 * 
	 * @param view
	 * @return
	 */
	 public static QFilter getSchemeFilter(IFormView view) {
	     SupplierSchemeContext context = new SupplierSchemeContext();
	     context.setView(view);
	     // The project object is placed in the context before any plugin runs, so every plugin
	     // receives it already set.
	     getFilterParameter(context);
	     Map<String, Object> qfilterMap = FilterGridUtils.getQFilter("pds_extfilter",
				ISupplierScheme.class.getSimpleName());
	     
	     context.setQfilter((QFilter) qfilterMap.get("qfilter"));
	     Object description = qfilterMap.get("description");
	     
	     // A blank description leaves the context description unset instead of storing an empty
	     // builder.
	     if (!StringUtils.isBlank(description)) {
	    	 context.setDescription(new StringBuilder(description.toString()));
	     }
	     List<IExtFilterPlugin> extFilters = ExtFilterFactory.getInstance().getExtFilterInstance("pds_extfilter",
					 ISupplierScheme.class.getSimpleName());
	     // All plugins share one context, so a later plugin works on whatever an earlier one left
	     // in it. With none registered, the grid filter is returned as read.
	     if(null!=extFilters && extFilters.size()>0) {
	    	 for(IExtFilterPlugin extFilter : extFilters) {
	    		 extFilter.buildQFilter(context);
	    	 }
	     }
	     return  context.getQfilter();
	 }
	 public static void getFilterParameter(SupplierSchemeContext context) {
	    //获取项目对象
	    DynamicObject projectObj = PdsCommonUtils.getProjectObj(context.getView());
	    context.setProjectObj(projectObj);
	 }
}
