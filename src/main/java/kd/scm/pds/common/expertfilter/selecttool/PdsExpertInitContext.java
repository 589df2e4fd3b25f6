/*
 * Copies the expert-selection page's current values into an ExpertContext: project, package and
 * management type first, then the purchasing organisations, then expert count and date range. The
 * package id comes from the context's parameter map rather than the form, and the dates are
 * written back into that same map.
 */
package kd.scm.pds.common.expertfilter.selecttool;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 描述：专家筛选页面数据模型扩展实现类<br>
 */
public class PdsExpertInitContext implements IPdsExpertInitContext<ExpertContext> {
    private static final long serialVersionUID = 1L;

    @Override
    public void initContext(ExpertContext context) {
        // 表单数据对象
        DynamicObject billObj = context.getView().getModel().getDataEntity();

        // 项目
        initProject(context, billObj);
        // 采购组织
        initPurOrg(context, billObj);
        // 其他信息
        initOtherInfo(context, billObj);
    }

    /**
     * 项目相关信息
     */
    public void initProject(ExpertContext context, DynamicObject billObj) {
        context.setProjectId(billObj.getLong("project.id"));
        context.setPackageId(PdsCommonUtils.object2Long(context.getParamMap().get("packageid")));
        context.setManageType(billObj.getString("managetype"));
    }

    /**
     * 采购组织相关信息
     */
    public void initPurOrg(ExpertContext context, DynamicObject billObj) {
        // purorg is a multi-basedata field, so each row wraps its organisation under fbasedataid;
        // ids and names are appended in step, so index i of both lists describes one organisation.
        DynamicObjectCollection purOrgRows = (DynamicObjectCollection)context.getView().getModel().getValue("purorg");
        List<Long> purOrgIds = new ArrayList<>(purOrgRows.size());
        List<String> purOrgNames = new ArrayList<>(purOrgRows.size());
        String idKey = "fbasedataid.id";
        String nameKey = "fbasedataid.name";
        for (DynamicObject row : purOrgRows) {
            purOrgIds.add(row.getLong(idKey));
            purOrgNames.add(row.getString(nameKey));
        }
        context.setPurorgIds(purOrgIds);
        context.setPurorgNames(purOrgNames);

    }

    /**
     * 其他信息
     */
    public void initOtherInfo(ExpertContext context, DynamicObject billObj) {
        IDataModel model = context.getView().getModel();
        context.setRandomCount((Integer)model.getValue("expertcount"));
        // A count of 0 is replaced by 10000; e.g. 0 becomes 10000 while 5 stays 5.
        if (context.getRandomCount() == 0) {
            context.setRandomCount(10000);
        }
        context.getParamMap().put("datefrom", model.getValue("datefrom"));
        context.getParamMap().put("dateto", model.getValue("dateto"));
    }
}
