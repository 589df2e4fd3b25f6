/*
 * Defines the per-entity import and export steps. forEntity fixes the entity first; objects then
 * convert to and from JSON, and each imported object passes through beforeSave and save, with
 * afterSave called once per batch. The response set on the handler collects the outcome of the
 * line, and the two key-set methods name the related entities handled along with an entity.
 */
package kd.scm.pds.common.dataimport;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 导入数据处理器：实体数据与 json 的互转及导入保存。
 * 按实体扩展时注册为扩展插件 "IDataImport-实体标识"，否则使用默认处理器。
 */
public interface DynamicObjectHandler {

    /**
     * 指定处理的实体
     */
    void forEntity(String entityKey);

    String objectToJson(DynamicObject object);

    DynamicObject jsonToObject(String json);

    /**
     * 保存前处理：由导入数据得到要保存的对象
     *
     * @param source 导入数据
     * @param isNew  是否新增
     * @param param  导入参数
     * @param isRef  是否引用数据
     * @return 要保存的对象
     */
    DynamicObject beforeSave(DynamicObject source, boolean isNew, Map<String, Object> param, boolean isRef);

    void save(DynamicObject object, boolean isNew, Map<String, Object> param);

    void afterSave(List<DynamicObject> batch);

    void setResponse(DataImportResponse response);

    DataImportResponse getResponse();

    /**
     * 直接关联导出的实体标识
     */
    Set<String> getDirctEntityKey(String entityName);

    /**
     * 引用的实体标识
     */
    Set<String> loadRefrenceEntityKey(String entityName);

    /**
     * 编码属性：单据为 billno，其余（基础资料等）为 number
     */
    default String getNumberPro(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        // The choice depends on the type's properties, not on the data: any type with a billno
        // property uses it.
        return type.getProperties().containsKey("billno") ? "billno" : "number";
    }
}
