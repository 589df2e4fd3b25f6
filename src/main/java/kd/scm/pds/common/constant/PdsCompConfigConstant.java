package kd.scm.pds.common.constant;

import kd.sdk.annotation.SdkPublic;

/**
 * 组件字段配置常量
 */
@SdkPublic
public interface PdsCompConfigConstant {
    /**
     * 业务节点id
     */
    public static final String BIZNODE = "biznode";
    /**
     * 业务对象id
     */
    public static final String BIZOBJECT = "bizobject";
    /**
     * 组件id
     */
    public static final String COMPONENT = "component";
    /**
     * 寻源类型
     */
    public static final String SOURCETYPE = "sourcetype";
    /**
     * 采购部门
     */
    public static final String PURDEPT = "purdept";
    /**
     * 采购员
     */
    public static final String PURCHASER = "purchaser";
    /**
     * 寻源方式
     */
    public static final String NEGOTIATETYPE = "negotiatetype";
    /**
     * 字段属性标识
     */
    public static final String FIELDID = "fieldid";
    /**
     * 字段属性名称
     */
    public static final String FIELDNAME = "fieldname";
    /**
     * 组件展示名称
     */
    public static final String DISPLAYNAME = "displayname";
    /**
     * 字段属性是否可见
     */
    public static final String ISVISIBLE = "isvisible";
    /**
     * 字段属性是否可编辑
     */
    public static final String ISEDITABLE = "iseditable";
    /**
     * 字段属性是否必填
     */
    public static final String ISMUSTINPUT = "ismustinput";
    /**
     * 字段属性是否允许导入
     */
    public static final String ISIMPORT = "isimport";
    /**
     * 字段属性是否允许导出
     */
    public static final String ISEXPORT = "isexport";
    /**
     * 是否回写
     */
    public static final String ISWRITEBACK = "iswriteback";
    /**
     * 是否清空
     */
    public static final String ISCLEARUP = "isclearup";
    /**
     * 字段是否在流程页面隐藏
     */
    public static final String ISWFHIDDEN = "iswfhidden";
    /**
     * 校验插件
     */
    public static final String VALIDATORPLUGIN = "validatorplugin";
    /**
     * 表格业务实体
     */
    public static final String TBMAIN = "tbmain";
    /**
     * 其他重新设置值的字段标识
     */
    public static final String RELOADFIELD = "reloadfield";

    /**
     * 关联的组件配置id
     */
    public static final String COMPCONFIGID = "compconfigid";

    /**
     * 组件页面多行配置时，创建或者保存产生id的字段名
     */
    public static final String OPERATE = "operate";

    /**
     * 组件页面多行配置时，创建或者保存产生的字段组，对应一行有包含OPERATE字段
     */
    public static final String COMPCONFIG = "compconfig";

    /**
     * 标记行信息的字段名
     */
    public static final String FIELD = "field";

    /**
     * 关联寻源子单据配置组件字段
     */
    public static final String COMPCFG = "compcfg";

    /**
     * 创建编辑页面、查询页面配置内容
     */
    public static final String COMPPAGECONFIG = "comppageconfig";

    /**
     * 查询页面配置
     */
    public static final String QUERYCOMPCONFIG = "querycompconfig";

    /**
     * 默认值设置
     */
    public static final String DEFAULTVALUECONFIG = "defaultvalueconfig";

}
