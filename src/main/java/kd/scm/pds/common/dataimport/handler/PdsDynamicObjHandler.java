/*
 * Default import handler that turns one JSON record into a DynamicObject and saves it. setResponse
 * binds the response, the entity key and the entity metadata, and must run before the other steps.
 * jsonToObject deserializes the record. beforeSave creates or loads the target, checks for a
 * duplicate number and copies properties recursively through the header, entry and subentry
 * levels. Base-data references are checked for existence along the way, and a missing reference
 * marks the response failed. save may append a suffix to the number, saves the object and reports
 * any error through the response.
 */
package kd.scm.pds.common.dataimport.handler;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.pds.common.dataimport.DataImportResponse;
import kd.scm.pds.common.dataimport.DynamicObjectHandler;
import kd.scm.pds.common.enums.ImportStatus;
import kd.scm.pds.common.util.DynamicObjectUtil;
import kd.scm.pds.common.util.ExportUtil;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 *
 * Description: 处理器默认实现类
 *
 *
 */
public class PdsDynamicObjHandler implements DynamicObjectHandler {

    /**
     * Names of fields never copied at any level; seeded from the export utility's list in the
     * constructor.
     */
    private Set<String> ignoreFields = new HashSet<>(16);

    private String entity;

    private MainEntityType entityType;

    private DataImportResponse response;

    public PdsDynamicObjHandler() {
        ignoreFields.addAll(ExportUtil.getIgnoreFields());
    }

    @Override
    public void forEntity(String entityKey) {
        this.entity = entityKey;
        // Stays null until forEntity runs, and both JSON conversion and beforeSave depend on it.
        this.entityType = EntityMetadataCache.getDataEntityType(entity);
    }

    /**
     * Adds the same list again; because this is a set, repeated calls change nothing.
     */
    public void initIngoreField() {
        ignoreFields.addAll(ExportUtil.getIgnoreFields());
    }

    public void addIgnoreField(String... fieldNames) {
        if (fieldNames == null) {
            return;
        }
        ignoreFields.addAll(Arrays.asList(fieldNames));
    }

    public Set<String> excludedFields() {
        return ignoreFields;
    }

    @Override
    public String objectToJson(DynamicObject object) {
        // Serializes a one-element array, so the JSON is an array holding a single map, which is
        // the shape jsonToObject reads back.
        List<Map<String, Object>> mapList = DynamicObjectUtil
                .serializeToMapWithOutDefaultValue(new DynamicObject[]{object}, entityType);
        return JSON.toJSONString(mapList);
    }

    @Override
    public DynamicObject jsonToObject(String json) {
        try {
            // Expects a JSON array of maps; only the first deserialized object is returned.
            List<Map<String, Object>> mapList = (List<Map<String, Object>>) JacksonJsonUtil.fromJSON(json, List.class);
            return (DynamicObject) DynamicObjectUtil.deserializeFromMap(mapList, entityType).get(0);
        } catch (Throwable e) {
            String msg = ResManager.loadKDString("导入数据（非正常新增数据）反序列化失败（详情：%1$s）。", "PdsDynamicObjHandler_10",
                    "scm-pds-common");
            // Wraps any parse error, keeping its message, in a business exception that
            // DataImportService turns into a failed response.
            throw new KDBizException(String.format(msg, e.getMessage()));
        }
    }

    @Override
    public DynamicObject beforeSave(DynamicObject source, boolean isNew, Map<String, Object> param, boolean isRef) {
        DynamicObject target;
        if (isNew) {
            target = BusinessDataServiceHelper.newDynamicObject(entity);
            // The number property is looked up on the entity metadata; entities without it skip
            // the duplicate check.
            String numberPro = getNumberPro(target);
            IDataEntityProperty property = entityType.findProperty(numberPro);
            if (null != property) {
                String number = source.getString(property.getName());
                if (StringUtils.isNotBlank(number)) {
                    QFilter filter = new QFilter(property.getName(), "=", number);
                    // A duplicate number fails the record only when isResetNumber returns false;
                    // otherwise save suffixes the number instead.
                    if (QueryServiceHelper.exists(entity, filter.toArray()) && !isResetNumber(entity, param)) {
                        response.setStatus(ImportStatus.FAILED);
                        String msg = ResManager.loadKDString("%1$s重复，无法导入。", "PdsDynamicObjHandler_9", "scm-pds-common");
                        response.setMessage(String.format(msg, property.getDisplayName()));
                        // Returns the blank target without copying; save sees the FAILED status
                        // and does nothing.
                        return target;
                    }
                }
            }
        } else {
            // In an update, the stored object is loaded by the source's primary key and then
            // overwritten field by field.
            target = BusinessDataServiceHelper.loadSingle(source.getPkValue(), entity);
        }
        DataEntityPropertyCollection properties = target.getDynamicObjectType().getProperties();
        // Level 1 is the header; copyProperty raises the level for each entry depth.
        copyProperty(source, target, properties, 1, isNew);
        return target;
    }

    @Override
    public void save(DynamicObject object, boolean isNew, Map<String, Object> param) {
        // Covers failures set both by the duplicate check and by validData during copying.
        if (response.getStatus() == ImportStatus.FAILED) {
            return;
        }
        String numberPro = getNumberPro(object);
        // The number is captured before resetNumber and before saving, so a change made by either
        // can be detected afterwards.
        String sourceNumber = object.getString(numberPro);
        resetNumber(object, param, isNew);

        OperationResult result = SaveServiceHelper.saveOperate(entity, new DynamicObject[]{object},
                OperateOption.create());
        if (!result.isSuccess()) {
            StringBuilder errorMsg = new StringBuilder();
            result.getAllErrorOrValidateInfo().forEach(error -> errorMsg.append(error.getMessage()).append('\n'));
            String msg = ResManager.loadKDString("执行保存操作失败（%1$s）。", "PdsDynamicObjHandler_11", "scm-pds-common");
            response.setStatus(ImportStatus.FAILED);
            response.setMessage(String.format(msg, errorMsg.toString()));
        } else {
            // 获取保存后的数据编码，检测编码是否被改动
            String number = object.getString(numberPro);
            Object isResetNumber = param.get(entity + "_isResetNumber");
            // 未重设编码且保存后编码与原编码不一致时，恢复原编码再保存一次
            if (null == isResetNumber && !sourceNumber.equals(number)) {
                object.set(numberPro, sourceNumber);
                SaveServiceHelper.save(new DynamicObject[]{object});
            }
        }
    }

    @Override
    public void afterSave(List<DynamicObject> batch) {

    }

    /**
     * Recurses into entries and subentries; level 1 is the header and anything deeper than 3 is
     * skipped.
     */
    private void copyProperty(DynamicObject source, DynamicObject target, DataEntityPropertyCollection properties,
                              int level, boolean isNew) {
        // 默认复制3层分录
        if (level > 3) {
            return;
        }
        for (IDataEntityProperty property : properties) {
            // 不包含的属性复制
            if (notIncludeProperty(property)) {
                continue;
            }
            if (property instanceof EntryProp || property instanceof SubEntryProp) {
                DynamicObjectCollection srcEntryList = source.getDynamicObjectCollection(property.getName());
                DynamicObjectCollection tarEntryList = target.getDynamicObjectCollection(property.getName());
                // Target entries are cleared first, so an update replaces rows instead of merging
                // them, and an empty source leaves none.
                tarEntryList.clear();
                if (CollectionUtils.isEmpty(srcEntryList)) {
                    continue;
                }
                DataEntityPropertyCollection entryProperties = null;
                boolean isFirst = true;
                for (DynamicObject srcEntry : srcEntryList) {
                    DynamicObject tarEntry = tarEntryList.addNew();
                    // Properties are taken from the first new row only, because every row of one
                    // entry shares the same type.
                    if (isFirst) {
                        isFirst = false;
                        entryProperties = tarEntry.getDataEntityType().getProperties();
                    }
                    copyProperty(srcEntry, tarEntry, entryProperties, level + 1, isNew);
                }
            } else {
                // Only header fields get special handling. A new record takes the current user and
                // the current time as creator and creation date. An update keeps the stored id,
                // creator and creation date.
                if (level == 1) {
                    if (isNew) {
                        if (property instanceof CreaterProp) {
                            target.set(property.getName(), getContextUser());
                            continue;
                        }
                        if (property instanceof CreateDateProp) {
                            target.set(property.getName(), Timestamp.valueOf(LocalDateTime.now()));
                            continue;
                        }
                    } else {
                        if ("id".equals(property.getName()) || property instanceof CreaterProp
                                || property instanceof CreateDateProp) {
                            continue;
                        }
                    }
                }
                copyProperty(source, target, property);
            }
        }
    }

    /**
     * Cache of base-data keys already found missing; it lives as long as this handler instance.
     */
    public Map<String, Object> notExistBdMap = new HashMap<>();

    /**
     * 数据校验
     *
     * @param src
     * @param tar
     * @param property
     */
    public void copyProperty(DynamicObject src, DynamicObject tar, IDataEntityProperty property) {
        // Ignored fields are skipped at every level.
        if (ignoreFields.contains(property.getName())) {
            return;
        }
        // A single reference is validated, but its value is still copied at the end even when it
        // is missing; only the response status records the failure.
        if (property instanceof BasedataProp) {
            Object val = src.get(property.getName());
            if (val instanceof DynamicObject) {
                validData((DynamicObject) val, property);
            }
        } else if (property instanceof MulBasedataProp) {
            Object val = src.get(property.getName());
            if (val instanceof DynamicObjectCollection) {
                DynamicObjectCollection cols = (DynamicObjectCollection) val;
                if (cols.size() == 0) {
                    return;
                }
                boolean isFail = false;
                for (DynamicObject col : cols) {
                    // Each row of a multi-select base-data field holds the referenced object under
                    // "fbasedataid".
                    DynamicObject obj = col.getDynamicObject("fbasedataid");
                    boolean isSuccess = validData(obj, property);
                    if (!isSuccess) {
                        isFail = true;
                    }
                }
                // The collection is copied, as a clone, only if every reference exists; otherwise
                // the target keeps its current value.
                if (!isFail) {
                    tar.set(property.getName(), PdsCommonUtils.cloneCols(cols));
                }
                // Returning here keeps the generic assignment below from overwriting the result.
                return;
            }

        }
        tar.set(property.getName(), src.get(property.getName()));
    }

    public boolean validData(DynamicObject val, IDataEntityProperty property) {
        if (null == val) {
            return true;
        }
        String entityKey = val.getDynamicObjectType().getName();
        Object pkValue = val.getPkValue();

        // 检验数据库中是否存在该基础资料数据
        StringBuilder bdKey = new StringBuilder();
        bdKey.append(entityKey).append('_').append(pkValue);
        // For entity "bd_unit" and pk 42, the key is "bd_unit_42". A key already recorded as
        // missing returns true with no new query or message, so each missing reference is reported
        // once per instance.
        if (null != notExistBdMap.get(bdKey.toString())) {
            return true;
        }
        boolean exists = QueryServiceHelper.exists(entityKey, pkValue);
        if (!exists) {
            notExistBdMap.put(bdKey.toString(), pkValue);
            response.addDetailMessage(String.format(ResManager.loadKDString("%1$s（%2$s）引用的基础资料id->%3$s不存在。", "PdsDynamicObjHandler_8", "scm-pds-common"), property.getDisplayName(), property.getName(), pkValue));
            response.setStatus(ImportStatus.FAILED);
            return false;
        }
        return true;
    }

    private static DynamicObject getContextUser() {
        return BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
    }

    /**
     * Excludes "multilanguagetext" and primary-key fields flagged as reference ids from copying.
     */
    public static boolean notIncludeProperty(IDataEntityProperty property) {
        return "multilanguagetext".equals(property.getName())
                || (property instanceof PKFieldProp && ((PKFieldProp) property).isRefId());
    }

    @Override
    public void setResponse(DataImportResponse response) {
        this.response = response;
        forEntity(response.getEntityName());
    }

    @Override
    public DataImportResponse getResponse() {
        return this.response;
    }

    /**
     * Fixed mapping of dependent entities; any other entity name gets an empty set.
     */
    @Override
    public Set<String> getDirctEntityKey(String entityName) {
        Set<String> directEntityKey = new HashSet<>(8);
        if ("pds_flowconfig".equals(entityName) || "pds_flowconfig_test".equals(entityName)) {
            directEntityKey.add("pds_biznode");
            directEntityKey.add("pds_tplconfig");
        } else if ("pds_tplconfig".equals(entityName)) {
            directEntityKey.add("pds_compreg");
        }
        return directEntityKey;
    }

    @Override
    public Set<String> loadRefrenceEntityKey(String entityName) {
        Set<String> refrenceEntityKey = new HashSet<>(8);
        if ("pds_flowconfig".equals(entityName) || "pds_flowconfig_test".equals(entityName)) {
            refrenceEntityKey.add("pds_tplconfig");
        }
        return refrenceEntityKey;
    }

    /**
     * Returns true for every entity key.
     */
    public boolean isResetNumber(String entityKey, Map<String, Object> param) {
        if ("pds_flowconfig_test".equals(entityKey)) {
            return true;
        }
        return true;
    }

    /**
     * For new records only, appends a suffix to the number taken from the file name. For
     * "pds_flowconfig_ab12.json", the part before the dot splits on "_" into three pieces, so the
     * suffix is "ab12" and number "N01" becomes "N01_ab12". A name with no dot, or with fewer than
     * three underscore pieces, gets "reset" as the suffix.
     */
    public void resetNumber(DynamicObject object, Map<String, Object> param, boolean isNew) {
        boolean resetNumber = isResetNumber(this.entity, param);
        if (isNew && resetNumber) {
            String numberPro = getNumberPro(object);
            String sourceNumber = object.getString(numberPro);
            String fileName = String.valueOf(param.get("fileName"));
            String[] filesArr = fileName.split("\\.");
            String fix = "reset";
            if (filesArr.length > 1) {
                String[] preFix = filesArr[0].split("_");
                if (preFix.length > 2) {
                    fix = preFix[preFix.length - 1];
                }
            }
            // 附加后缀(_xxx)进行区分，曾导入过数据。
            object.set(numberPro, sourceNumber + "_" + fix);
            // The flag stops save from restoring the original number. It is stored in the
            // parameter map passed in with the record, so for as long as that map is reused it
            // also stays set for later records of the same entity.
            param.put(this.entity + "_isResetNumber", true);
        }
    }
}
