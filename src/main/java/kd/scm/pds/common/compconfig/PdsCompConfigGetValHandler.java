/*
 * Resolves the value of one configured property for a bill and returns it as a string inside a
 * success Result. The inputs come from the context's parameter map: the property name, a default
 * value, the sets of fields and bill types for which the value is read from the bill's project,
 * and an optional field key for the purchaser case. The default is replaced first by the project's
 * property, then, for tender and quote bills asking for the purchaser, by the given bill field or
 * the project's creator. A referenced object is reduced to its primary key.
 */
package kd.scm.pds.common.compconfig;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.entity.Result;
import kd.scm.pds.common.enums.ResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 根据配置获取值，处理器
 */
public class PdsCompConfigGetValHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // no-op
    }

    @Override
    public <T> Result<T> processToReuslt(ExtPluginContext context) {
        DynamicObject obj = context.getBillObj();
        String entityKey = obj.getDataEntityType().getName();
        Map<Object,Object> paramMap = context.getParamMap();
        Set<String> fieldSet = (Set<String>)paramMap.get("fieldSet");
        Set<String> billSet = (Set<String>)paramMap.get("billSet");
        String pro = (String)paramMap.get("pro");
        String val = (String)paramMap.get("val");
        Object proValObj = val;
        String proVal = val;
        // The caller must put both fieldSet and billSet in the map. The project property is read
        // only when the project's type declares it, so an unknown property name keeps the default
        // value.
        if (fieldSet.contains(pro) && billSet.contains(entityKey)) {
            DynamicObject projectObj = obj.getDynamicObject("project");
            if (null != projectObj) {
                // 判断是否有此属性
                IDataEntityProperty property = projectObj.getDynamicObjectType().getProperty(pro);
                if (null != property) {
                    proValObj = projectObj.get(pro);
                }
            }
        }
        // This purchaser rule runs after the project lookup, so for these two bill types it
        // overrides whatever that lookup found. When no key is given and the bill has no project,
        // the earlier value stays.
        if ("tnd_tenderbill".equals(entityKey) || "tnd_quotebill".equals(entityKey)) {
            if ("purchaser".equals(pro)) {
                // 寻源方案-负责人
                String supUserGetvalKey = (String)paramMap.get("supUserGetvalKey");
                if (StringUtils.isNotEmpty(supUserGetvalKey)) {
                    proValObj = obj.get(supUserGetvalKey);
                } else {
                    DynamicObject projectObj = obj.getDynamicObject("project");
                    if (null != projectObj) {
                        proValObj = projectObj.get("creator");
                    }
                }
            }
        }
        // Example: a referenced user whose pk is 1001 becomes "1001", while a null value becomes
        // the string "null" because String.valueOf is used.
        if (null != proValObj && proValObj instanceof DynamicObject) {
            proVal = String.valueOf(((DynamicObject)proValObj).getPkValue());
        } else {
            proVal = String.valueOf(proValObj);
        }
        // The value travels as the Result payload with an empty message and the SUCCESS code, even
        // when no property was found.
        Result<T> result = new Result<T>(ResultEnums.SUCCESS.getCode(), "", proVal);
        return result;
    }


}
