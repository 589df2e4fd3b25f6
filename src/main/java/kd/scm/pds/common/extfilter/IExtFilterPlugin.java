/*
 * Contract for an extended filter plugin. getQFilter computes a QFilter and a description from the
 * context, and the default buildQFilter folds that result into the context so several plugins can
 * be applied one after another. getQFilterMap builds the two-key map that getQFilter is expected
 * to return.
 */
package kd.scm.pds.common.extfilter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IExtFilterPlugin<T extends ExtFilterContext> extends Serializable {
    
    /**
     * 构建最终QFilter<br>
     * Map中包含<br>
     * qfilter:<kd.bos.orm.query.QFilter><br>
     * description:<java.lang.StringBuilder>
     * @param context
     * @return Map<String,Object>
     * @see kd.scm.pds.common.extfilter.ExtFilterContext
     */
    Map<String, Object> getQFilter(T context);
    
    /**
     * 将getQFilter的结果合并到上下文中 <br>
     * 1.如果结果没有构建，不进行下一步构建 <br>
     * 2.qfilter与上下文已有的qfilter以and合并，描述以"并且"连接
     * @param context
     */
    default void buildQFilter(T context) {
        Map<String, Object> qfilterMap = getQFilter(context);
        // A null or empty map leaves the context unchanged.
        if(null == qfilterMap || qfilterMap.size() == 0) {
            // 无特殊处理
            return;
        }
        Object qfilter = qfilterMap.get("qfilter");
        // For example, a context filter A and a plugin filter B become A.and(B); a null plugin
        // filter leaves A untouched.
        if(null != qfilter){
            if(context.getQfilter() == null){
                context.setQfilter((QFilter)qfilter);                    
            } else {
                context.setQfilter(context.getQfilter().and((QFilter)qfilter));
            }
        }
        Object decription = qfilterMap.get("description");
        if(!StringUtils.isBlank(decription)) {
            // The first description is copied into a new builder, and later ones are appended to
            // that builder after a localized 并且 separator, so x and then y gives x 并且 y.
            if(StringUtils.isBlank(context.getDescription())){
                context.setDescription(new StringBuilder(decription.toString()));
            } else {
                context.setDescription(context.getDescription().append(ResManager.loadKDString(" 并且 ", "IExtFilterPlugin_0", "scm-pds-common", new Object[0])).append(decription));
            }
        }
    }
    
    /**
     * 构建包含qfilter和description的Map
     * @param qfilter
     * @param description
     * @return Map<String,Object>
     */
    default Map<String, Object> getQFilterMap(QFilter qfilter, StringBuilder description){
        Map<String, Object> qfilterMap = new HashMap<String, Object>(2);
        qfilterMap.put("qfilter", qfilter);
        qfilterMap.put("description", description);
        return qfilterMap;
    }
}
