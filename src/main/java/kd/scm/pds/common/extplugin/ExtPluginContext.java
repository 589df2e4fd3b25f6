/*
 * Carries the shared state of one extension-plugin run: the form view, the bill and project being
 * handled, id sets, source and target objects and rows, push arguments, event arguments and result
 * flags, each exposed through a getter and setter pair. Callers fill the fields they need, pass
 * the same instance along, and read results back from it. Message text, verification text and
 * execution logs add to what is already there instead of replacing it. Collection fields created
 * here are returned live, so changes made through a getter are seen by everyone holding the
 * context.
 */
package kd.scm.pds.common.extplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

/**
 *
 * 扩展插件上下文
 *
 */
@SdkPublic
public class ExtPluginContext{

    /**
     * Form view of the page the plugin acts on; null until a caller sets it.
     */
    private IFormView view;
    private String entityId;
    /**
     * Identifier of the entry entity being worked on inside the bill named by entityId; null until
     * set.
     */
    private String entryEntityId;
    // 主数据对象
    private DynamicObject billObj;
    // 主数据对象id
    private long billId;
    // 记录projectObj
    private DynamicObject projectObj;
    // 记录projectId
    private long projectId;
    // 操作
    private String operationKey;
    /**
     * Overall success flag; it starts true, so a run counts as successful unless some step calls
     * setSucced(false).
     */
    private boolean isSucced = true;
    /**
     * Left null until the first setMessage call; getMessage hides the null by returning a fresh
     * empty builder.
     */
    private StringBuilder message ;

    // 参数
    Map<Object,Object> paramMap = new HashMap<>(8);
    // 参数
    private Map<String,Map<String, Object>> paramMap2 = new HashMap<>(8);
    // 供应商
    private Set<Long> supplierIds;
    // 包id
    private Set<Long> packageIds;
    // 需求计划id
    private Set<Long> purlistIds;
    // 存放选中行
    private int[] selectIndexs;
    // 源头对象
    private DynamicObject sourceObj;
    // 目标对象
    private DynamicObject targetObj;
    // 源头公司
    private DynamicObject sourceCompObj;
    // 目标公司
    private DynamicObject targetCompObj;
    // 当前处理的组织key
    private String currentCompKey;
    // 排除字段
    private Set<String> excludedFields;
    // 处理的分录key
    private List<String> entryKeys = new ArrayList<>();
    // 处理的组织key
    private Set<String> compKeys = new HashSet<>();
    // 源头分录id和目标id映射，用于追溯源头、目标分录id
    private Map<Long,Long> sourceId_targetIdMap = new HashMap<>();
    // 需要属性
    private List<String> rowProperties ;
    // 源行对象
    private DynamicObject sourceRow;
    // 目标行对象
    private DynamicObject targetRow;
    // 单据需要属性
    private List<String> billProperties;
    // 过滤
    private QFilter qfilters;
    // 校验是否通过
    private boolean isVerifyOk = true;
    // 处理是否正确
    private boolean isHandleOk = true;
    // 是否显示错误提示
    private boolean isShowMessage = true;
    // 是否发送提示消息
    private boolean isSendMessage = true;
    // 处理的ID
    private Set<Long> handleIds = new HashSet<>();
    // 校验信息
    private StringBuilder verifyMessage = new StringBuilder();
    // 录入的行数据
    private DynamicObject[] rows;
    // 源类型
    private String sourceType;
    // 源单据
    private String sourceBill;
    // 目标单据
    private String targetBill;
    // 需求计划源单据
    private String purlistSourceBill;
    // 需求计划目标单据
    private String purlistTargetBill;
    private String pentitykey;
    // 按类型存放的对象集合
    private Map<String,List<DynamicObject>> objsMap = new HashMap<>();
    // 量化，评审类型
    private List<String> entitykeys = new ArrayList<>();
    // 场景对应的分录标识
    private Map<String,List<String>> sceneEntitykeys;
    // 按场景事项标记
    private boolean bySceneItem;
    // 分录状态
    private String entryStatus;
    // 源单据集合
    private List<DynamicObject> sourceObjs;
    // 目标单据集合
    private List<DynamicObject> targetObjs;
    // 规则
    private List<ConvertRuleElement> rules;
    // 生单参数
    private PushArgs pushArgs;
    // 单据生成结果
    private Map<String, String> resultMap;
    // 扩展过滤
    private DynamicObject extFilterObj;
    // 事物setter
    private TableValueSetter ts;
    // 临时存放数量
    private int index;

    /**
     * Prefix and suffix text start as empty strings, so their getters return non-null values
     * unless a caller sets null.
     */
    private String prefix = "";
    private String subfix = "";

    // 存放附件
    private List<Map<String,Object>> attachList;
    // 基础资料选择事件
    private BeforeF7SelectEvent beforeF7SelectEvent;
    // 用于存放需要更新的数据
    private Map<Long,DynamicObject> objMap=new HashMap<>(8);
    /**
     * Kept separate from objMap and keyed the same way by id; starts empty with the same small
     * initial capacity.
     */
    private Map<Long,DynamicObject> objMap2=new HashMap<>(8);
    /**
     * Same as objMap2, but keyed by string instead of a long id.
     */
    private Map<String,DynamicObject> objMap3=new HashMap<>(8);
    private DynamicObject sourceFlowObj;
    private DynamicObject compObj;
    private String pluginNumber;
    /**
     * Change flag; false until a caller marks the context as changed.
     */
    private boolean isChanged = false;
    /**
     * Starts true, so copying company data stays on unless a caller turns it off.
     */
    private boolean isNeedCopyComp = true;
    /**
     * Order value; 0 unless set, since the field has no initializer.
     */
    private int order;

    /**
     * Null until addExecutionLog or setExecutionLogs runs; getExecutionLogs turns the null into an
     * empty list.
     */
    private List<String> executionLogs;
    // 是否开启反写
    private boolean isWriteBack;

    // 事件参数
    private EventObject eventObj;
    /**
     * Typed event arguments kept next to the generic eventObj; each is null unless its own setter
     * is called.
     */
    private BeforeDoOperationEventArgs beforeDoOperationEventArgs;
    private AfterDoOperationEventArgs afterDoOperationEventArgs;
    private PropertyChangedArgs propertyChangeArgs;
    private HyperLinkClickEvent hyperLinkClickEvent;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    /**
     * The id is a primitive long, so an unset id reads as 0, never null.
     */
    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    /**
     * Like billId, this reads as 0 until set.
     */
    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public DynamicObject getProjectObj() {
        return projectObj;
    }

    public void setProjectObj(DynamicObject projectObj) {
        this.projectObj = projectObj;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public boolean isSucced() {
        return isSucced;
    }

    public void setSucced(boolean isSucced) {
        this.isSucced = isSucced;
    }

    /**
     * Never returns null. When no message has been set, a new empty builder is returned and
     * anything appended to it is not kept, so add text through setMessage.
     */
    public StringBuilder getMessage() {
        return null == message ? new StringBuilder():message;
    }

    /**
     * Appends instead of replacing. An unset or empty buffer is replaced by a new builder holding
     * the text. Otherwise the text is joined after two spaces, or directly when the current text
     * ends in a newline. For example, A then B gives "A  B", while A followed by a newline, then
     * B, gives A, the newline, then B. A null argument on an empty buffer throws
     * NullPointerException from the StringBuilder constructor.
     */
    public void setMessage(String message) {
        if(this.message == null || this.message.length() == 0) {
            this.message = new StringBuilder(message);
        }else{
            if(this.message.toString().endsWith("\n")){
                this.message.append(message);
            }else {
                this.message.append("  ").append(message);
            }
        }
    }

    /**
     * Same joining rule as the String overload. When the buffer is empty, though, the given
     * builder itself is stored, so later appends here also change the caller's builder, and the
     * reverse.
     */
    public void setMessage(StringBuilder message) {
        if(this.message == null || this.message.length() == 0) {
            this.message = message;
        }else{
            if(this.message.toString().endsWith("\n")){
                this.message.append(message);
            }else {
                this.message.append("  ").append(message);
            }
        }
    }

    /**
     * Returns the live map, so entries put through the result are seen by addParam and by every
     * other reader.
     */
    public Map<Object, Object> getParamMap() {
        return paramMap;
    }

    /**
     * Replaces the map that addParam writes into. Passing null makes a later addParam throw
     * NullPointerException.
     */
    public void setParamMap(Map<Object, Object> paramMap) {
        this.paramMap = paramMap;
    }

    /**
     * Puts into the current paramMap and overwrites any earlier value under an equal key.
     */
    public void addParam(Object key,Object val){
        paramMap.put(key, val);
    }

    public EventObject getEventObj() {
        return eventObj;
    }

    public void setEventObj(EventObject eventObj) {
        this.eventObj = eventObj;
    }

    public BeforeDoOperationEventArgs getBeforeDoOperationEventArgs() {
        return beforeDoOperationEventArgs;
    }

    public void setBeforeDoOperationEventArgs(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        this.beforeDoOperationEventArgs = beforeDoOperationEventArgs;
    }

    public AfterDoOperationEventArgs getAfterDoOperationEventArgs() {
        return afterDoOperationEventArgs;
    }

    public void setAfterDoOperationEventArgs(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        this.afterDoOperationEventArgs = afterDoOperationEventArgs;
    }

    public PropertyChangedArgs getPropertyChangeArgs() {
        return propertyChangeArgs;
    }

    public void setPropertyChangeArgs(PropertyChangedArgs propertyChangeArgs) {
        this.propertyChangeArgs = propertyChangeArgs;
    }

    /**
     * Null until set; unlike handleIds, this set is not created up front.
     */
    public Set<Long> getPackageIds() {
        return packageIds;
    }

    public void setPackageIds(Set<Long> packageIds) {
        this.packageIds = packageIds;
    }

    public Set<Long> getPurlistIds() {
        return purlistIds;
    }

    public void setPurlistIds(Set<Long> purlistIds) {
        this.purlistIds = purlistIds;
    }

    /**
     * Returns the stored array itself, so changes made by the caller alter the context's
     * selection.
     */
    public int[] getSelectIndexs() {
        return selectIndexs;
    }

    public void setSelectIndexs(int[] selectIndexs) {
        this.selectIndexs = selectIndexs;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public void setHyperLinkClickEvent(HyperLinkClickEvent hyperLinkClickEvent) {
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    /**
     * Live nested map, keyed first by an outer string and then by an inner one; it starts empty.
     */
    public Map<String, Map<String, Object>> getParamMap2() {
        return paramMap2;
    }

    public void setParamMap2(Map<String, Map<String, Object>> paramMap2) {
        this.paramMap2 = paramMap2;
    }

    public String getEntryEntityId() {
        return entryEntityId;
    }

    public void setEntryEntityId(String entryEntityId) {
        this.entryEntityId = entryEntityId;
    }

    public DynamicObject getSourceObj() {
        return sourceObj;
    }

    public void setSourceObj(DynamicObject sourceObj) {
        this.sourceObj = sourceObj;
    }

    public DynamicObject getTargetObj() {
        return targetObj;
    }

    public void setTargetObj(DynamicObject targetObj) {
        this.targetObj = targetObj;
    }

    public DynamicObject getSourceCompObj() {
        return sourceCompObj;
    }

    public void setSourceCompObj(DynamicObject sourceCompObj) {
        this.sourceCompObj = sourceCompObj;
    }

    public DynamicObject getTargetCompObj() {
        return targetCompObj;
    }

    public void setTargetCompObj(DynamicObject targetCompObj) {
        this.targetCompObj = targetCompObj;
    }

    public String getCurrentCompKey() {
        return currentCompKey;
    }

    public void setCurrentCompKey(String currentCompKey) {
        this.currentCompKey = currentCompKey;
    }

    public Set<String> getExcludedFields() {
        return excludedFields;
    }

    public void setExcludedFields(Set<String> excludedFields) {
        this.excludedFields = excludedFields;
    }

    /**
     * Live list that starts empty, so callers can add entry keys directly without calling the
     * setter.
     */
    public List<String> getEntryKeys() {
        return entryKeys;
    }

    public void setEntryKeys(List<String> entryKeys) {
        this.entryKeys = entryKeys;
    }

    /**
     * Live map from source entry id to target entry id that starts empty. A second put for the
     * same source id replaces the earlier target id.
     */
    public Map<Long, Long> getSourceId_targetIdMap() {
        return sourceId_targetIdMap;
    }

    public void setSourceId_targetIdMap(Map<Long, Long> sourceId_targetIdMap) {
        this.sourceId_targetIdMap = sourceId_targetIdMap;
    }

    public List<String> getRowProperties() {
        return rowProperties;
    }

    public void setRowProperties(List<String> rowProperties) {
        this.rowProperties = rowProperties;
    }

    public DynamicObject getSourceRow() {
        return sourceRow;
    }

    public void setSourceRow(DynamicObject sourceRow) {
        this.sourceRow = sourceRow;
    }

    public DynamicObject getTargetRow() {
        return targetRow;
    }

    public void setTargetRow(DynamicObject targetRow) {
        this.targetRow = targetRow;
    }

    public List<String> getBillProperties() {
        return billProperties;
    }

    public void setBillProperties(List<String> billProperties) {
        this.billProperties = billProperties;
    }

    /**
     * Live set that starts empty; a duplicate key adds nothing.
     */
    public Set<String> getCompKeys() {
        return compKeys;
    }

    public void setCompKeys(Set<String> compKeys) {
        this.compKeys = compKeys;
    }

    public QFilter getQfilters() {
        return qfilters;
    }

    public void setQfilters(QFilter qfilters) {
        this.qfilters = qfilters;
    }

    /**
     * Starts true and stays true until setVerifyOk(false). It is independent of isSucced and
     * isHandleOk.
     */
    public boolean isVerifyOk() {
        return isVerifyOk;
    }

    public void setVerifyOk(boolean isVerifyOk) {
        this.isVerifyOk = isVerifyOk;
    }

    /**
     * Starts true and is not tied to isVerifyOk, so check both where both matter.
     */
    public boolean isHandleOk() {
        return isHandleOk;
    }

    public void setHandleOk(boolean isHandleOk) {
        this.isHandleOk = isHandleOk;
    }

    /**
     * Starts true, so messages are shown unless a caller turns this off.
     */
    public boolean isShowMessage() {
        return isShowMessage;
    }

    public void setShowMessage(boolean isShowMessage) {
        this.isShowMessage = isShowMessage;
    }

    /**
     * Live set that starts empty; adding an id already present has no effect.
     */
    public Set<Long> getHandleIds() {
        return handleIds;
    }

    public void setHandleIds(Set<Long> handleIds) {
        this.handleIds = handleIds;
    }

    /**
     * Returns the joined verification text, or an empty string when nothing has been set, because
     * the buffer is created empty.
     */
    public String getVerifyMessage() {
        return verifyMessage.toString();
    }

    /**
     * Starts over with the text when the buffer is empty; otherwise it joins the text after a
     * newline. For example, a then b yields a, a newline, then b. Unlike setMessage, there is no
     * check for a trailing newline, so text that already ends in one is followed by a blank line.
     */
    public void setVerifyMessage(String message) {
        if(verifyMessage == null || verifyMessage.length() == 0) {
            verifyMessage = new StringBuilder(message);
        }else {
            verifyMessage.append('\n').append(message);
        }
    }

    /**
     * Same rule as the String overload. An empty buffer is replaced by the caller's builder
     * itself, which must be non-null because getVerifyMessage calls toString on the field
     * directly.
     */
    public void setVerifyMessage(StringBuilder message) {
        if(verifyMessage == null || verifyMessage.length() == 0) {
            verifyMessage = message;
        }else {
            verifyMessage.append('\n').append(message);
        }
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public DynamicObject[] getRows() {
        return rows;
    }

    public void setRows(DynamicObject[] rows) {
        this.rows = rows;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public String getTargetBill() {
        return targetBill;
    }

    public void setTargetBill(String targetBill) {
        this.targetBill = targetBill;
    }

    public String getPurlistSourceBill() {
        return purlistSourceBill;
    }

    public void setPurlistSourceBill(String purlistSourceBill) {
        this.purlistSourceBill = purlistSourceBill;
    }

    public String getPurlistTargetBill() {
        return purlistTargetBill;
    }

    public void setPurlistTargetBill(String purlistTargetBill) {
        this.purlistTargetBill = purlistTargetBill;
    }

    public String getPentitykey() {
        return pentitykey;
    }

    public void setPentitykey(String pentitykey) {
        this.pentitykey = pentitykey;
    }

    /**
     * Live map that starts empty, keyed by type string, with a list of objects for each key.
     */
    public Map<String, List<DynamicObject>> getObjsMap() {
        return objsMap;
    }

    public void setObjsMap(Map<String, List<DynamicObject>> objsMap) {
        this.objsMap = objsMap;
    }

    /**
     * Live list that starts empty.
     */
    public List<String> getEntitykeys() {
        return entitykeys;
    }

    public void setEntitykeys(List<String> entitykeys) {
        this.entitykeys = entitykeys;
    }

    /**
     * Null until set, unlike the map and list fields that are created at construction.
     */
    public Map<String, List<String>> getSceneEntitykeys() {
        return sceneEntitykeys;
    }

    public void setSceneEntitykeys(Map<String, List<String>> sceneEntitykeys) {
        this.sceneEntitykeys = sceneEntitykeys;
    }

    public boolean isBySceneItem() {
        return bySceneItem;
    }

    public void setBySceneItem(boolean bySceneItem) {
        this.bySceneItem = bySceneItem;
    }

    public String getEntryStatus() {
        return entryStatus;
    }

    public void setEntryStatus(String entryStatus) {
        this.entryStatus = entryStatus;
    }

    /**
     * Null until set; callers must check before iterating.
     */
    public List<DynamicObject> getSourceObjs() {
        return sourceObjs;
    }

    public void setSourceObjs(List<DynamicObject> sourceObjs) {
        this.sourceObjs = sourceObjs;
    }

    public List<DynamicObject> getTargetObjs() {
        return targetObjs;
    }

    public void setTargetObjs(List<DynamicObject> targetObjs) {
        this.targetObjs = targetObjs;
    }

    public List<ConvertRuleElement> getRules() {
        return rules;
    }

    public void setRules(List<ConvertRuleElement> rules) {
        this.rules = rules;
    }

    public PushArgs getPushArgs() {
        return pushArgs;
    }

    public void setPushArgs(PushArgs pushArgs) {
        this.pushArgs = pushArgs;
    }

    /**
     * Null until set; it is not created up front.
     */
    public Map<String, String> getResultMap() {
        return resultMap;
    }

    public void setResultMap(Map<String, String> resultMap) {
        this.resultMap = resultMap;
    }

    public DynamicObject getExtFilterObj() {
        return extFilterObj;
    }

    public void setExtFilterObj(DynamicObject extFilterObj) {
        this.extFilterObj = extFilterObj;
    }

    public TableValueSetter getTs() {
        return ts;
    }

    public void setTs(TableValueSetter ts) {
        this.ts = ts;
    }

    /**
     * Temporary count with no bounds check; it reads 0 until set.
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Starts true, so sending messages stays on unless a caller turns it off.
     */
    public boolean isSendMessage() {
        return isSendMessage;
    }

    public void setSendMessage(boolean isSendMessage) {
        this.isSendMessage = isSendMessage;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSubfix() {
        return subfix;
    }

    public void setSubfix(String subfix) {
        this.subfix = subfix;
    }

    public List<Map<String, Object>> getAttachList() {
        return attachList;
    }

    public void setAttachList(List<Map<String, Object>> attachList) {
        this.attachList = attachList;
    }

    public BeforeF7SelectEvent getBeforeF7SelectEvent() {
        return beforeF7SelectEvent;
    }

    public void setBeforeF7SelectEvent(BeforeF7SelectEvent beforeF7SelectEvent) {
        this.beforeF7SelectEvent = beforeF7SelectEvent;
    }

    /**
     * Live map that starts empty; putting an id again replaces the earlier object.
     */
    public Map<Long, DynamicObject> getObjMap() {
        return objMap;
    }

    public void setObjMap(Map<Long, DynamicObject> objMap) {
        this.objMap = objMap;
    }

    public DynamicObject getSourceFlowObj() {
        return sourceFlowObj;
    }

    public void setSourceFlowObj(DynamicObject sourceFlowObj) {
        this.sourceFlowObj = sourceFlowObj;
    }

    public DynamicObject getCompObj() {
        return compObj;
    }

    public void setCompObj(DynamicObject compObj) {
        this.compObj = compObj;
    }

    public Map<Long, DynamicObject> getObjMap2() {
        return objMap2;
    }

    public void setObjMap2(Map<Long, DynamicObject> objMap2) {
        this.objMap2 = objMap2;
    }

    public Map<String, DynamicObject> getObjMap3() {
        return objMap3;
    }

    public void setObjMap3(Map<String, DynamicObject> objMap3) {
        this.objMap3 = objMap3;
    }

    /**
     * Null until set; unlike handleIds, this set is not created up front.
     */
    public Set<Long> getSupplierIds() {
        return supplierIds;
    }

    public void setSupplierIds(Set<Long> supplierIds) {
        this.supplierIds = supplierIds;
    }

    public String getPluginNumber() {
        return pluginNumber;
    }

    public void setPluginNumber(String pluginNumber) {
        this.pluginNumber = pluginNumber;
    }

    public boolean isChanged() {
        return isChanged;
    }

    public void setChanged(boolean isChanged) {
        this.isChanged = isChanged;
    }

    public boolean isNeedCopyComp() {
        return isNeedCopyComp;
    }

    public void setNeedCopyComp(boolean isNeedCopyComp) {
        this.isNeedCopyComp = isNeedCopyComp;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Never returns null. When no log exists, the immutable empty list from
     * Collections.emptyList() is returned, and adding to it throws UnsupportedOperationException,
     * so add entries through addExecutionLog.
     */
    public List<String> getExecutionLogs() {
        return executionLogs == null ? Collections.emptyList() : executionLogs;
    }

    /**
     * Creates the list on first use and then appends. Entries keep their insertion order, and
     * duplicates are kept.
     */
    public void addExecutionLog(String log) {
        if (executionLogs == null) {
            executionLogs = new ArrayList<>();
        }

        executionLogs.add(log);
    }

    /**
     * False unless setWriteBack(true) was called, since the field has no initializer.
     */
    public boolean isWriteBack() {
        return isWriteBack;
    }

    public void setWriteBack(boolean isWriteBack) {
        this.isWriteBack = isWriteBack;
    }

    /**
     * Replaces the log list. Passing null puts the context back in the state where addExecutionLog
     * creates a new list. A list passed here becomes the one addExecutionLog appends to, so it
     * must accept additions.
     */
    public void setExecutionLogs(List<String> executionLogs) {
        this.executionLogs = executionLogs;
    }
}
