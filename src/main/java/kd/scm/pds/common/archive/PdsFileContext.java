/*
 * Mutable state shared by the archive handlers for one record. The caller sets the bill object;
 * handlers then fill in the scheme, catalogue, filters, query results, attachments and path. The
 * success flag and the accumulated message report the outcome. PdsFileFacade stage loops check
 * isSucced before each handler, so setting it to false stops every later handler in those stages.
 * The maps and the attachment list start empty, object fields start null and id fields start at 0
 * until a handler sets them. The class has no synchronization.
 */
package kd.scm.pds.common.archive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

/**
 * 自动归档上下文
 *
 */
@SdkPublic
public class PdsFileContext {
    /**
     * 获取单据hybill行对应的单据体id
     */
    private long            keyValue;
    /**
     * 实现IPdsFileParse逻辑时判断是单据、单据行还是附件。
     */
    private String          entityId;
    /**
     * 上下文关联的单据数据对应的动态类型，去掉entityId，确保billObj当前为单据。
     */
    private DynamicObject   billObj;
    /**
     * 参数
     *
     */
    private Map<String, Object>   paramMap         = new HashMap<>();
    /**
     * 操作结果说明
     */
    private StringBuilder   message;
    /**
     * 逻辑是否正常处理成功，true成功，false失败
     */
    private boolean         isSucced       = true;
    /**
     * 仅在收集附件办理过程中使用，key：fileDataEntityBill主键，value：根据资料目录生产的单据对象过滤器
     */
    private Map<Long, QFilter> qfilterMap = new HashMap<>();
    /**
     * 仅在收集附件办理过程中使用，key：fileDataEntityBill主键，value：根据资料目录生产的单据对象查询结果
     */
    private Map<Long, DynamicObject[]>    dataMap     = new HashMap<>();
    /**
     * 归档文件夹数据包
     */
    private DynamicObject   archiveFileObj;
    /**
     * 附件集合对象
     */
    private List<Map<String, Object>> attachments = new ArrayList<>();
    /**
     * 资料方案包
     */
    private DynamicObject   fileSchemeObj;
    /**
     * 资料方案id
     */
    private long            fileSchemeId;
    /**
     * 当前资料方案下的资料目录，可用于遍历资料方案下的资料目录
     */
    private DynamicObjectCollection     fileObjectRows;
    /**
     * 当前资料目录
     */
    private DynamicObject   currentFileObj;
    /**
     * 当前资料目录对应资料目录
     */
    private DynamicObject   currentFileCatalogue;
    /**
     * 当前资料目录id
     */
    private long            currentFileObjId;
    /**
     * 当前资料目录对应的单据实体编码
     */
    private String          currentFileObjEntity;
    /**
     * 当前资料目录过滤器
     */
    private QFilter         currentQFilter;
    /**
     * 当前资料目录根据过滤器查出的业务数据，依赖于环境，资料收集前，是收集的单据；资料归档前，是收集的附件。
     */
    private DynamicObject[]          currentFileDatas;      // 暂放置过滤器中获取到的单据列表
    /**
     * 目录。格式为：一级目录ID&二级目录ID&...&原文件名
     */
    private String          path;         //保存目录id结构
    /**
     * 资料类型id
     */
    private long            sourcetypeId;
    /**
     * 流程类型id
     */
    private long            sourceflowId;
    /**
     * 来源到项目或产品，1项目，2产品
     */
    private String          belongtoType;
    /**
     * 是否初始化。在归档功能中，用于判定是新加载的上下文对象或保存的失败后遗留数据。
     */
    private boolean         isInitialized;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /**
     * The caller sets this before gathering, and handlers read the record from here.
     */
    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    /**
     * Returns null until a message is set; otherwise it returns the live builder, so appending to
     * the result changes the context's message.
     */
    public StringBuilder getMessage() {
        return message;
    }

    /**
     * Messages accumulate: when the existing message is non-empty, a newline and the new text are
     * appended, so "a" then "b" gives "a\nb". Otherwise a new builder is created, which throws
     * NullPointerException for a null argument.
     */
    public void setMessage(String message) {
        if (this.message != null && this.message.length() != 0) {
            this.message.append('\n').append(message);
        } else {
            this.message = new StringBuilder(message);
        }
    }

    /**
     * Same joining rule, but when the message is empty the given builder itself is stored, so
     * later appends also change the caller's builder; a null argument leaves the message null.
     */
    public void setMessage(StringBuilder message) {
        if (this.message != null && this.message.length() != 0) {
            this.message.append('\n').append(message);
        } else {
            this.message = message;
        }
    }

    public boolean isSucced() {
        return isSucced;
    }

    /**
     * Defaults to true, and nothing in this class resets it once a handler sets it to false.
     */
    public void setSucced(boolean isSucced) {
        this.isSucced = isSucced;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    /**
     * Replaces the map reference; passing null makes getParamMap return null.
     */
    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    /**
     * Returns the live map, so handlers add filters directly to it.
     */
    public Map<Long, QFilter> getQfilterMap() {
        return qfilterMap;
    }

    public void setQfilterMap(Map<Long, QFilter> qfilterMap) {
        this.qfilterMap = qfilterMap;
    }

    /**
     * Returns the live map, so handlers add query results directly to it.
     */
    public Map<Long, DynamicObject[]> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<Long, DynamicObject[]> dataMap) {
        this.dataMap = dataMap;
    }

    public long getKeyValue() {
        return keyValue;
    }

    public void setKeyValue(long keyValue) {
        this.keyValue = keyValue;
    }

    public DynamicObject getArchiveFileObj() {
        return archiveFileObj;
    }

    public void setArchiveFileObj(DynamicObject archiveFileObj) {
        this.archiveFileObj = archiveFileObj;
    }

    /**
     * Returns the live list, so handlers add attachment maps directly to it.
     */
    public List<Map<String, Object>> getAttachments() {
        return attachments;
    }

    /**
     * Replaces the list reference, and a null argument makes getAttachments return null.
     */
    public void setAttachments(List<Map<String, Object>> attachments) {
        this.attachments = attachments;
    }

    public DynamicObject getFileSchemeObj() {
        return fileSchemeObj;
    }

    public void setFileSchemeObj(DynamicObject fileSchemeObj) {
        this.fileSchemeObj = fileSchemeObj;
    }

    public DynamicObjectCollection getFileObjectRows() {
        return fileObjectRows;
    }

    public void setFileObjectRows(DynamicObjectCollection fileObjectRows) {
        this.fileObjectRows = fileObjectRows;
    }

    public DynamicObject getCurrentFileObj() {
        return currentFileObj;
    }

    public void setCurrentFileObj(DynamicObject currentFileObj) {
        this.currentFileObj = currentFileObj;
    }

    /**
     * Stored separately from currentFileObj, and nothing here keeps the two in step.
     */
    public long getCurrentFileObjId() {
        return currentFileObjId;
    }

    public void setCurrentFileObjId(long currentFileObjId) {
        this.currentFileObjId = currentFileObjId;
    }

    public QFilter getCurrentQFilter() {
        return currentQFilter;
    }

    public void setCurrentQFilter(QFilter currentQFilter) {
        this.currentQFilter = currentQFilter;
    }

    public DynamicObject[] getCurrentFileDatas() {
        return currentFileDatas;
    }

    public void setCurrentFileDatas(DynamicObject[] currentFileDatas) {
        this.currentFileDatas = currentFileDatas;
    }

    public String getCurrentFileObjEntity() {
        return currentFileObjEntity;
    }

    public void setCurrentFileObjEntity(String currentFileObjEntity) {
        this.currentFileObjEntity = currentFileObjEntity;
    }

    public DynamicObject getCurrentFileCatalogue() {
        return currentFileCatalogue;
    }

    public void setCurrentFileCatalogue(DynamicObject currentFileCatalogue) {
        this.currentFileCatalogue = currentFileCatalogue;
    }

    /**
     * Stored separately from fileSchemeObj, and nothing here keeps the two in step.
     */
    public long getFileSchemeId() {
        return fileSchemeId;
    }

    public void setFileSchemeId(long fileSchemeId) {
        this.fileSchemeId = fileSchemeId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Compared with a row's source type ids in PdsFileFacade.isMatchSrctypeOrSrcflow; while left
     * at 0 it matches only a set that contains 0.
     */
    public long getSourcetypeId() {
        return sourcetypeId;
    }

    public void setSourcetypeId(long sourcetypeId) {
        this.sourcetypeId = sourcetypeId;
    }

    /**
     * Compared with a row's source flow ids in PdsFileFacade.isMatchSrctypeOrSrcflow, with the
     * same default of 0.
     */
    public long getSourceflowId() {
        return sourceflowId;
    }

    public void setSourceflowId(long sourceflowId) {
        this.sourceflowId = sourceflowId;
    }

    public String getBelongtoType() {
        return belongtoType;
    }

    public void setBelongtoType(String belongtoType) {
        this.belongtoType = belongtoType;
    }

    /**
     * False for a newly constructed context until a handler sets it.
     */
    public boolean isInitialized() {
        return isInitialized;
    }

    public void setInitialized(boolean isInitialized) {
        this.isInitialized = isInitialized;
    }

}
