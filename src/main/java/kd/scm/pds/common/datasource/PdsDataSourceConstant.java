/*
 * Shared constants for the data source workbench: entity and entry codes, field keys of the head
 * and of the match, field and attachment rule entries, code values for targets, data types, value
 * and entry types and match types, form control and operation keys, page-cache keys and callback
 * identifiers. Nearly all values are plain strings. The field blacklist and the display-property
 * map are built once and wrapped as unmodifiable, so callers can read but not change them. The
 * *_FIELDS arrays list each rule entry's field keys in a fixed order.
 */
package kd.scm.pds.common.datasource;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 数据源工作台常量类。
 */
public final class PdsDataSourceConstant {

    /**
     * Constant holder only; no instances.
     */
    private PdsDataSourceConstant() {
    }

    /**
     * 系统字段黑名单。
     */
    public static final Set<String> SYSTEM_FIELD_BLACKLIST = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList(
                    "creator", "modifier", "auditor", "lastupdateuser",
                    "createtime", "modifytime", "audittime", "lastupdatetime",
                    "org", "createorg", "useorg", "ctrlstrategy", "masterid",
                    "enable", "status", "billstatus", "forbidstatus", "forbiduser", "forbiddate",
                    "template", "defaultvalueconfig", "importproperty"
            )));

    // ===== 实体编码 =====
    public static final String ENTITY_DATASOURCE = "pds_datasource";
    /**
     * Entity codes passed to queries and form lookups elsewhere in the module.
     */
    public static final String ENTITY_OBJECT_TYPE = "bos_objecttype";
    public static final String ENTITY_EXTPLUGIN = "pds_extplugin";
    public static final String ENTITY_ORDERBY = "pds_orderby";

    // ===== 分录标识 =====
    public static final String ENTRY_TARGET = "entryentity";
    /**
     * Keys of the match, value-field and attachment rule entries; their rows are described by
     * MATCH_FIELDS, FIELD_FIELDS and ATTACH_FIELDS.
     */
    public static final String ENTRY_MATCH = "entry_match";
    public static final String ENTRY_FIELD = "entry_field";
    public static final String ENTRY_ATTACH = "entry_attach";

    // ===== 主表字段 =====
    public static final String F_MAINOBJECT = "mainobject";
    public static final String F_BIZOBJECT = "bizobject";
    public static final String F_TARGETTYPE = "targettype";
    /**
     * PdsAttachSourceResolver both reads this field as the fallback target key and writes it into
     * every attachment map it returns.
     */
    public static final String F_TARGETKEY = "targetkey";
    /** 主表：目标名称 */
    public static final String F_TARGETNAME = "targetname";
    public static final String F_VALUETYPE = "valuetype";
    public static final String F_SRCBIZOBJECT = "srcbizobject";
    public static final String F_EXTPLUGIN = "extplugin";
    public static final String F_EXTPARAM = "extparam";
    public static final String F_BIZENTRYKEY = "bizentrykey";
    public static final String F_SOURCEKEY = "sourcekey";
    public static final String F_MAINKEY = "mainkey";
    public static final String F_CONDITION = "condition";
    public static final String F_ORDERBY = "orderby";
    public static final String F_ENTRYTYPE = "entrytype";
    public static final String F_MATCH_JSON = "match_json";
    public static final String F_FIELD_JSON = "field_json";
    /**
     * PdsAttachSourceResolver parses its attachment rules from this field as JSON rows.
     */
    public static final String F_ATTACH_JSON = "attach_json";
    /** 主表固定字段：启用 */
    public static final String F_ENABLE = "enable";
    /**
     * Unlike F_ENABLE, this name is not in SYSTEM_FIELD_BLACKLIST.
     */
    public static final String F_SOURCEENABLE = "sourceenable";

    // ===== 单据头固定字段 =====
    public static final String F_ID = "id";
    public static final String F_NUMBER = "number";
    public static final String F_NAME = "name";
    public static final String F_SOURCECLASSID = "sourceclassid";
    public static final String F_SOURCETYPE = "sourcetype";
    public static final String F_SOURCEFLOW = "sourceflow";
    public static final String F_PURORG = "purorg";
    public static final String F_OPUSER = "opuser";

    // ===== 多条件过滤辅助单据（动态表单 pds_datasource_filter）=====
    /** 多条件过滤动态表单编码 */
    public static final String EXT_FILTER_NUMBER = "pds_datasource_filter";

    // ===== 单据头字段标识 =====
    public static final String FLD_HEAD_TARGETKEY = "targetkey_head";
    /**
     * Head-level copies of the main-table keys; each value is the main key plus the _head suffix,
     * e.g. targetkey becomes targetkey_head.
     */
    public static final String FLD_HEAD_TARGETNAME = "targetname_head";
    public static final String FLD_HEAD_TARGETTYPE = "targettype_head";
    public static final String FLD_HEAD_VALUETYPE = "valuetype_head";
    public static final String FLD_HEAD_MAINKEY = "mainkey_head";
    public static final String FLD_HEAD_SRCBIZOBJECT = "srcbizobject_head";
    public static final String FLD_HEAD_SOURCEKEY = "sourcekey_head";
    public static final String FLD_HEAD_SOURCEENABLE = "sourceenable_head";
    public static final String FLD_HEAD_ORDERBY = "orderby_head";
    public static final String FLD_HEAD_EXTPLUGIN = "extplugin_head";

    // ===== 匹配规则分录字段 =====
    public static final String FLD_TARGETKEY_MATCH = "targetkey_match";
    /**
     * Together with the keys below, these are the keys of one match rule row and the contents of
     * MATCH_FIELDS.
     */
    public static final String FLD_MATCH_ENABLE = "matchenable";
    /** 匹配度 */
    public static final String FLD_MATCH_DEGREE = "matchdegree";
    public static final String FLD_QUERYFIELD = "queryfield";
    public static final String FLD_VALUEFIELD = "valuefield";
    public static final String FLD_MATCHTYPE = "matchtype";
    public static final String FLD_QUERYFIELDNOTE = "queryfieldnote";
    public static final String FLD_QUERYFIELDTYPE = "queryfieldtype";
    public static final String FLD_VALUEFIELDTYPE = "valuefieldtype";
    public static final String FLD_QUERYFIELDNAME = "queryfieldname";
    /**
     * Nine keys, with match degree last; code that walks a match row relies on this order staying
     * fixed.
     */
    public static final String[] MATCH_FIELDS = {
            FLD_QUERYFIELD, FLD_MATCHTYPE, FLD_VALUEFIELD, FLD_MATCH_ENABLE,
            FLD_QUERYFIELDNOTE, FLD_QUERYFIELDTYPE, FLD_VALUEFIELDTYPE, FLD_QUERYFIELDNAME, FLD_MATCH_DEGREE
    };

    // ===== 取值字段分录字段 =====
    public static final String FLD_TARGETKEY_FIELD = "targetkey_field";
    /**
     * Source and target keys of one value-field mapping row; the display settings below complete
     * FIELD_FIELDS.
     */
    public static final String FLD_SOURCEFIELD = "sourcefield";
    public static final String FLD_TARGETFIELD = "targetfield";
    public static final String FLD_FIELD_REMARK = "remark";
    public static final String FLD_FIELD_COLNAME = "colname";
    /** 展示列宽度 */
    public static final String FLD_FIELD_COLWIDTH = "colwidth";
    /** 展示列数据类型（见 DATATYPE_* 常量） */
    public static final String FLD_FIELD_DATATYPE = "datatype";
    /** 取值字段数据类型 */
    public static final String FLD_FIELD_SRCFIELDTYPE = "srcfieldtype";
    /** 引用的基础资料实体 */
    public static final String FLD_FIELD_BASEDATAENTITY = "basedataentity";
    /** 行是否可见 */
    public static final String FLD_FIELD_VISIBLE = "visible";
    /** 取值字段分录字段集合 */
    public static final String[] FIELD_FIELDS = {
            FLD_SOURCEFIELD, FLD_TARGETFIELD, FLD_FIELD_REMARK, FLD_FIELD_COLNAME, FLD_FIELD_COLWIDTH,
            FLD_FIELD_DATATYPE, FLD_FIELD_SRCFIELDTYPE, FLD_FIELD_BASEDATAENTITY, FLD_FIELD_VISIBLE
    };

    // ===== 附件规则分录字段 =====
    public static final String FLD_TARGETKEY_ATTACH = "targetkey_attach";
    /**
     * PdsAttachSourceResolver checks the same name, written there as a literal, to decide whether
     * a rule runs.
     */
    public static final String FLD_ATTACH_ENABLE = "attachenable";
    /**
     * Holds "1" or "2" in PdsAttachSourceResolver, and it is written back onto every rule-produced
     * attachment map.
     */
    public static final String FLD_ATTACH_TYPE = "atttype";
    /**
     * Read from a type-1 rule and stamped on its results; srcentrykey and srcattfield do the same
     * for type-2 rules.
     */
    public static final String FLD_SRCPANELKEY = "srcpanelkey";
    public static final String FLD_SRCENTRYKEY = "srcentrykey";
    public static final String FLD_SRCATTFIELD = "srcattfield";
    /**
     * Five keys; the enable flag comes last, after the type and source keys.
     */
    public static final String[] ATTACH_FIELDS = {
            FLD_ATTACH_TYPE, FLD_SRCPANELKEY, FLD_SRCENTRYKEY, FLD_SRCATTFIELD, FLD_ATTACH_ENABLE
    };

    // ===== 目标类型 =====
    public static final String TARGET_ENTRY = "1";
    /**
     * Target-type codes; they share digits with the atttype codes in PdsAttachSourceResolver but
     * are a separate code set.
     */
    public static final String TARGET_ATTACH = "2";
    public static final String TARGET_FIELD = "3";

    // ===== 展示列数据类型 =====
    public static final String DATATYPE_TEXT = "0";
    /**
     * Data-type codes are single characters; after "9" the sequence continues with the letter "A".
     */
    public static final String DATATYPE_INT = "1";
    public static final String DATATYPE_LONG = "2";
    public static final String DATATYPE_DECIMAL = "3";
    public static final String DATATYPE_DATE = "4";
    public static final String DATATYPE_DATETIME = "5";
    public static final String DATATYPE_TIME = "6";
    public static final String DATATYPE_BOOLEAN = "7";
    public static final String DATATYPE_BASEDATA = "8";
    public static final String DATATYPE_COMBO = "9";
    public static final String DATATYPE_COMBO_BASEDATA = "A";

    // ===== 引用扩展 _mov 后缀 =====
    public static final String MOV_SUFFIX = "_mov";

    // ===== 列默认宽度 =====
    public static final int DEFAULT_COL_WIDTH = 120;

    // ===== 树形分组节点 =====
    public static final String TREE_GROUP_ENTRY = "group_entry";
    /**
     * Tree group node ids that follow group_entry, one per target type.
     */
    public static final String TREE_GROUP_ATTACH = "group_attach";
    public static final String TREE_GROUP_FIELD = "group_field";
    /** 新建节点临时 ID 前缀 */
    public static final String TREE_NODE_TMP_PREFIX = "_tmp_";

    // ===== 启用状态 =====
    public static final String FLAG_TRUE = "1";

    // ===== 取值类型 =====
    public static final String VALUETYPE_BIZ = "1";
    /**
     * Value-type codes; "1" and "2" are the only values defined here.
     */
    public static final String VALUETYPE_PLUGIN = "2";

    // ===== 分录类型 =====
    public static final String ENTRYTYPE_CARD = "1";
    /**
     * Entry-type codes, stored in the entrytype field and passed to the edit dialog as
     * PARAM_ENTRYTYPE.
     */
    public static final String ENTRYTYPE_MOBILE = "2";
    public static final String ENTRYTYPE_DYNTABLE = "3";

    // ===== PC Tab 标识 =====
    public static final String TAB_CONDITION = "tabpageap";
    /**
     * Tab keys are numbered in page order after the unnumbered condition tab.
     */
    public static final String TAB_MATCH = "tabpageap1";
    public static final String TAB_FIELD = "tabpageap2";
    public static final String TAB_ATTACH = "tabpageap3";

    // ===== 匹配条件 =====
    public static final String MT_EQ = "eq";
    /**
     * Match-type codes stored in matchtype; each constant's value is its lowercase suffix.
     */
    public static final String MT_NE = "ne";
    public static final String MT_GT = "gt";
    public static final String MT_GE = "ge";
    public static final String MT_LT = "lt";
    public static final String MT_LE = "le";
    public static final String MT_IN = "in";
    public static final String MT_NIN = "nin";
    public static final String MT_LK = "lk";
    public static final String MT_NLK = "nlk";
    public static final String MT_BT = "bt";
    public static final String MT_NBT = "nbt";
    public static final String MT_NL = "nl";
    public static final String MT_NNL = "nnl";

    // ===== 左侧树与搜索控件 key =====
    public static final String CTL_LEFT_TREE = "treeviewap";
    /**
     * Left-panel control keys; the search text itself is kept under PC_TREE_SEARCH.
     */
    public static final String CTL_LEFT_SEARCH = "searchap";

    // ===== PageCache 键 =====
    /** 左栏搜索文本（searchap 输入） */
    public static final String PC_TREE_SEARCH = "pds_ds_tree_search";
    /** 当前选中节点 id */
    public static final String PC_TREE_CUR_NODE = "pds_ds_tree_cur_node";
    /** 树名称映射前缀：key=PC_TREE_NAMEMAP_PREFIX + nodeId，value=名称 */
    public static final String PC_TREE_NAMEMAP_PREFIX = "pds_ds_tree_namemap:";
    /** 取值字段 key 缓存 */
    public static final String PC_VALUEFIELD_KEYS = "pds_ds_valuefield_keys";
    /** 上一次表格实体 */
    public static final String PC_LAST_GRID_ENTITY = "pds_ds_last_grid_entity";
    /** 上一次联动的源单据类型 */
    public static final String PC_LAST_CASCADE_SRCBIZ = "pds_ds_last_cascade_srcbiz";
    /** 上一次 targetfield 的范围 */
    public static final String PC_LAST_TARGETFIELD_SCOPE = "pds_ds_last_targetfield_scope";
    /** 节点修改标记前缀：PC_MOD_PREFIX + targetKey */
    public static final String PC_MOD_PREFIX = "pds_ds_mod:";
    /** 已修改项的 key 列表 */
    public static final String PC_MOD_KEYS = "pds_ds_mod_keys";
    /** 全局目标标识（不区分 targetKey 的修改标记） */
    public static final String PC_MOD_GLOBAL_TARGET = "__global__";
    /** 灰显字体色 */
    public static final String STYLE_DISABLED = "#999999";
    /** 修改标记区域 key */
    public static final String MOD_HEADER = "header";
    /**
     * Together with MOD_HEADER, these area names make up MOD_AREAS, six entries in all.
     */
    public static final String MOD_MATCH = "match";
    public static final String MOD_FIELD = "field";
    public static final String MOD_ATTACH = "attach";
    public static final String MOD_FILTER = "filter";
    public static final String MOD_ENTRY = "entry";
    /** 修改标记全部区域 */
    public static final String[] MOD_AREAS = {
            MOD_HEADER, MOD_MATCH, MOD_FIELD, MOD_ATTACH, MOD_FILTER, MOD_ENTRY
    };

    // ===== 关闭确认 =====
    /** pageCache：关闭确认已触发 */
    public static final String PC_CLOSE_CONFIRMED = "pds_ds_close_confirmed";
    /** pageCache：是否有真实业务修改 */
    public static final String PC_HAS_REAL_MODIFICATION = "pds_ds_has_real_modification";
    /** 关闭确认回调标识 */
    public static final String CB_CLOSE_CONFIRM = "pds_ds_closeConfirm";

    // ===== PC 控件 key =====
    /** Tab 容器控件 key */
    public static final String CTL_TAB_AP = "tabap";
    /** 多条件过滤 Grid 控件 key */
    public static final String CTL_FILTER_GRID_AP = "filtergridap";
    /** 生成字段映射按钮 opKey */
    public static final String OP_GEN_FIELDMAP = "genfieldmap";
    /** 树按钮：新建 */
    public static final String OP_TREE_ADD = "btnnew";
    /** 树按钮：编辑 */
    public static final String OP_TREE_EDIT = "btnedit";
    /** 树按钮：删除 */
    public static final String OP_TREE_DEL = "btndelete";
    /** 编辑弹窗：数据源属性编辑 */
    public static final String FORM_DATASOURCE_EDIT = "pds_datasource_edit";
    /** 编辑弹窗回调标识 */
    public static final String CB_DATASOURCE_EDIT = "cb_datasource_edit";
    /** 弹窗入参：目标 key */
    public static final String CB_PARAM_EDIT_TARGETKEY = "editTargetKey";
    /** 弹窗入参：分录主键 entryId */
    public static final String CB_PARAM_EDIT_ENTRYID = "editEntryId";
    /** 弹窗入参：确认标记 */
    public static final String CB_PARAM_CONFIRMED = "confirmed";
    /** 弹窗返回值：目标名称 */
    public static final String RET_TARGET_NAME = "targetName";
    /** 弹窗入参：业务对象 */
    public static final String PARAM_BIZOBJECT = "bizobject";
    /** 弹窗入参：预填值 */
    public static final String PARAM_INIT_VALUES = "initValues";
    /** 弹窗入参：目标类型 */
    public static final String PARAM_TARGETTYPE = "targetType";
    /** 弹窗入参：已有的目标名称 */
    public static final String PARAM_EXISTING_TARGETNAMES = "existingTargetNames";
    /** 弹窗入参：主对象 */
    public static final String PARAM_MAINOBJECT = "mainobject";
    /** 弹窗入参：分录类型 */
    public static final String PARAM_ENTRYTYPE = "entrytype";
    /** 分录标识关键字 */
    public static final String KW_LINK_ENTRY = "LinkEntry";
    /**
     * Appears with KW_LINK_ENTRY as the entry-key keywords; both are mixed-case strings, unlike
     * most keys here.
     */
    public static final String KW_FLOW_ENTRY = "FlowEntry";

    // ===== 引用字段路径 =====
    /** number（通用） */
    public static final String REF_NUMBER = "number";
    /** srcbizobject.number（源单据类型） */
    public static final String REF_SRCBIZOBJECT_NUMBER = "srcbizobject.number";
    /** bizobject.number（业务对象） */
    public static final String REF_BIZOBJECT_NUMBER = "bizobject.number";
    /** mainobject.number（主对象） */
    public static final String REF_MAINOBJECT_NUMBER = "mainobject.number";

    /**
     * 显示属性名覆盖表：key 为字段名，value 为对应的显示属性名；取值为 null 表示无对应属性。
     */
    public static final Map<String, String> DISPLAY_PROP_OVERRIDES;

    static {
        // A HashMap is used because it accepts null values, which the indexrule entry needs.
        Map<String, String> m = new HashMap<String, String>();
        m.put("package", "packagename");
        m.put("purlist", "materialnane");
        // A key can map to itself when its display property has the same name.
        m.put("index", "index");
        // purlist and purlistname share one display property.
        m.put("purlistname", "materialnane");
        m.put("project", "bidname");
        // A null value means the field has no display property; get returns null for unknown keys
        // as well, so containsKey is the way to tell the two apart.
        m.put("indexrule", null);
        // Only the unmodifiable view is published; the local map m is not reachable afterwards.
        DISPLAY_PROP_OVERRIDES = Collections.unmodifiableMap(m);
    }

}
