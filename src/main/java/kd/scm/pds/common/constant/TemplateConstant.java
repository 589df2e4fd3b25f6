package kd.scm.pds.common.constant;

import kd.sdk.annotation.SdkPublic;

/**
 * 模版常量类
 */
@SdkPublic
public class TemplateConstant {
  /******************** 模版常量 *******************/
  /** 模版根节点FieldApname */
  public static final String TEMPLATE = "template";

  /** 二开实体根节点FieldApname */
  public static final String BIZOBJECT = "bizobject";

  /** 子组件自动生成容器FieldApname */
  public static final String COMPENTRY = "compentry";

  /** 组件根节点FieldApname */
  public static final String COMPONENT = "component";

  /** 组件编码FieldApname */
  public static final String NUMBER = "number";

  /** 父节点FieldApname */
  public static final String PARENTID = "parentid";

  /** 父分录FieldApname */
  public static final String ENTRYPARENTID = "entryparentid";

  /** 父分录标识FieldApname */
  public static final String ENTITYKEY = "entitykey";

  /** 分录父分录标识FieldApname */
  public static final String PENTITYKEY = "pentitykey";

  /** 动态组件数量存储FieldApname */
  public static final String UNLOADCOMP_COUNT = "unloadcompcount";

  /******************** 模版分录下关联模版*******************/
  /** 关联模版分录 */
  public static final String TPLENTRY = "tplentry";

  /** 模版 */
  public static final String TPLENTRY_TEMPLATE = "tmp_template";

  /** 二开实体 */
  public static final String TPLENTRY_BIZOBJECT = "tmp_bizobject";

  /** 组件 */
  public static final String TPLENTRY_COMPONENT = "tmp_component";

  /** 原模版id */
  public static final String TPLENTRY_SRCTPLID = "srctplid";

  /******************** 模版下挂组件分录 *******************/
  /** 模版下挂组件分录FieldApname */
  public static final String PL_COMPONENTINFO = "pl_componentinfo";

  /******************** 分录下挂页签分录分录 *******************/
  /** 分录下挂页签分录FieldApname */
  public static final String TABAP = "tabap";

  /** 分录下挂页签分录FieldApname */
  public static final String TABPAGEAP = "tabpageap";

  /******************** 组件根节点 *******************/
  /** 展示组件类型 */
  public static final String SHOWCOMPTYPE = "showcomptype";

  /** 组件容器 */
  public static final String COMPCONTAINER = "compcontainer";

  /** 展示类型 */
  public static final String SHOWTYPE = "showtype";

  /******************** 组件操作类型 *******************/
  /** 提交 */
  public static final String SUBMIT = "submit";

  /** 保存 */
  public static final String SAVE = "save";

  /** 刷新 */
  public static final String REFRESH = "refresh";

  /** 刷新组件 */
  public static final String REFRESH_COMP = "refreshcomp";

  /** 重新加载组件 */
  public static final String RELOAD_COMP = "reloadcomp";

  /** 不操作 */
  public static final String DONOTHING = "donothing";

  /******************** 特殊操作标识 *******************/
  public static final String CURRDOOPERATIONKEY = "currDoOperationKey";

  /******************** 系统分录配置 *******************/
  /** 系统分录配置 */
  public static final String SCHTEMPLATE = "schtemplate";

  /** 表单布局分录 */
  public static final String LAYOUTENTRY = "layoutentry";

  /** 表单布局组件组 */
  public static final String LAYOUTCOMP = "layoutcomp";

  /** 采购方布局组件组 */
  public static final String LAYOUTPUR = "layoutpur";

  /** 供应商布局组件组 */
  public static final String LAYOUTSUP = "layoutsup";
}
