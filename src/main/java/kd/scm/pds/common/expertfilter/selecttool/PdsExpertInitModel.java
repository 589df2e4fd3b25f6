/*
 * Prepares the expert-selection page from the caller's parameter map. It loads the project named
 * by the project parameter, then writes purchasing organisations and the remaining fields into the
 * page model. Nothing past the project step runs when no project is loaded, because both later
 * steps dereference the project object. Fields written here, such as purorg, managetype,
 * expertcount, datefrom and dateto, are among those PdsExpertInitContext reads back from the
 * model.
 */
package kd.scm.pds.common.expertfilter.selecttool;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 描述：专家筛选页面数据模型扩展实现类<br>
 */
public class PdsExpertInitModel implements IPdsExpertInitModel<ExpertContext> {
    private static final long serialVersionUID = 1L;

    @Override
    public void initModel(ExpertContext context) {
        // 加载项目
        initProject(context);
        if (context.getProjectObj() == null) {
            return;
        }
        // 采购组织
        initPurOrg(context);
        // 其他信息
        initOtherInfo(context);
    }

    /**
     * 加载项目信息
     */
    public void initProject(ExpertContext context) {
        Map<String, Object> paramMap = context.getParamMap();
        long projectId = PdsCommonUtils.object2Long(paramMap.get("project"));
        // A project parameter that converts to 0 leaves the project field and the context's
        // project object unset, which makes initModel stop early.
        if (projectId == 0) {
            return;
        }
        context.getView().getModel().setValue("project", projectId);
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
        // 项目
        context.setProjectObj(projectObj);
    }

    /**
     * 采购组织
     */
    public void initPurOrg(ExpertContext context) {
        DynamicObject projectObj = context.getProjectObj();
        IDataModel model = context.getView().getModel();
        DynamicObjectCollection rows = projectObj.getDynamicObjectCollection("purorg");
        // A project without its own purchasing-org rows falls back to its single main org; e.g. no
        // rows and org.id 100 put just 100 into purorg.
        if (rows == null || rows.size() == 0) {
            long purOrgId = projectObj.getLong("org.id");
            model.setValue("purorg", new Object[] {purOrgId});
        } else {
            model.setValue("purorg", rows);
        }
    }

    /**
     * 加载其他信息
     */
    public void initOtherInfo(ExpertContext context) {
        IDataModel model = context.getView().getModel();
        DynamicObject projectObj = context.getProjectObj();
        Map<String, Object> paramMap = context.getParamMap();
        // 寻源方式
        model.setValue("sourcetype", SrmCommonUtil.getPkValue(projectObj.getDynamicObject("sourcetype")));
        // 采购分包
        long packageId = PdsCommonUtils.object2Long(paramMap.get("packageid"));
        model.setValue("package", new Object[] {packageId});
        // 管理类型
        model.setValue("managetype", projectObj.getString("managetype"));
        // 专家索引
        model.setValue("indextype", paramMap.get("indextypeid"));
        // 选中的专家id
        Set<Long> scorreIds = PdsCommonUtils.object2Set(paramMap.get("select_ids"));
        MultiBasedataUtils.setMultiBasedataForModel(model, scorreIds, "scorers");
        model.setValue("datefrom", paramMap.get("datefrom"));
        model.setValue("dateto", paramMap.get("dateto"));
        // 专家数量
        Object expertCountObj = paramMap.get("expertcount");
        int expertcount = PdsCommonUtils.object2Integer(expertCountObj);
        // Only a positive preset count is written, and the field is then locked so the user cannot
        // change it; with 0 or less the field keeps its value and stays editable.
        if (expertcount > 0) {
            model.setValue("expertcount", expertCountObj);
            context.getView().setEnable(false, "expertcount");
        }
    }

}
