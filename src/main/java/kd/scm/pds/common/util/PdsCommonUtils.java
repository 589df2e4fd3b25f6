/*
 * Static helpers shared by the bidding and sourcing forms, plugins and services, grouped around
 * form views, data models, queries and saving. View helpers walk up the parent view chain to find
 * the project bill or the page to refresh. Copy helpers move field values between records, entry
 * rows and models, turning references into primary keys and deep-cloning collections; field mapper
 * records supply the source and target field lists for these copies. PdsObjectPools serves as a
 * string-keyed cache shared across calls for extension data, the ISV id and flow configurations,
 * so code that changes flow parameters must evict those keys. Every doOperation overload ends in
 * one of two executors, which set permission and workflow flags on the operate option before
 * running.
 */
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.list.BillList;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.entity.PdsObjectPools;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.sdk.annotation.SdkPublic;

import net.sf.json.JSONArray;

@SdkPublic
public class PdsCommonUtils {
    /**
     * Logger used only by the batch doOperation overload, to record operation failures together
     * with the operation key and entity name.
     */
    private static Log log = LogFactory.getLog(PdsCommonUtils.class);

    /**
     * 设置单据体行的主键
     * @param entryObj 单据体行
     */
    public static void setPrimaryKey(DynamicObject entryObj) {
        // Asks a new ORM instance to give the row its primary key in place, so the row's id is set
        // before the row is stored.
        ORM.create().setPrimaryKey(entryObj);
    }

    /**
     * 对四层视图刷新
     * @param view
     */
    public static void refreshParentView(IFormView view) {
        // Climbs the page chain for at most four levels, starting from the given view; the loop
        // stops early when a parent page id has no view.
        IFormView currView = view;
        for(int i = 0; i < 4; i++) {
            // getViewNoPlugin looks up the parent by the page id saved in the show parameter, so
            // no plugin code runs during the lookup itself.
            IFormView parentView = currView.getViewNoPlugin(currView.getFormShowParameter().getParentPageId());
            if(parentView == null){
                break;
            }
            // When the parent is a source entity page, the refresh runs on the view from
            // getParentView, and the action is sent through the original view so the client gets
            // the updated page.
            if(isSourceEntity(parentView)) {
                parentView = currView.getParentView();
                parentView.invokeOperation("refresh");
                view.sendFormAction(parentView);
            }
            currView = parentView;
        }
    }

    /**
     * A page counts as a source entity only if its entity is not registered as a business
     * component in pds_compreg and its id starts with pds_, src_, tnd_ or bos_; for example,
     * src_project is one unless it is registered. The entity id needs at least four characters, or
     * substring throws.
     */
    private static boolean isSourceEntity(IFormView view) {
        String entityId = view.getEntityId();
        if(isCompReg(entityId)) {
            return false;
        }
        // The first four characters include the underscore, so each prefix test matches a whole
        // prefix such as "tnd_".
        String prefix = entityId.substring(0, 4);
        if(!"pds_".equals(prefix) && !"src_".equals(prefix)
                        && !"tnd_".equals(prefix) && !"bos_".equals(prefix)) {
            return false;
        }
        return true;
    }

    /**
     * 判断是否源数据视图
     * @param view
     * @return
     */
    public static boolean isSourceEntityView(IFormView view) {
        // Public version of the prefix test without the component registry query and without the
        // bos_ prefix; src_projectcard is excluded by name even though its prefix matches.
        String entityId = view.getEntityId();
        if(Objects.equals(entityId, "src_projectcard")) {
            return false;
        }
        String prefix = entityId.substring(0, 4);
        if(!"pds_".equals(prefix) && !"src_".equals(prefix)
                        && !"tnd_".equals(prefix)) {
            return false;
        }
        return true;
    }

    private static boolean isCompReg(String entityKey) {
        // Runs one existence query on pds_compreg against the bizobject field.
        QFilter entityFilter = new QFilter("bizobject", "=", entityKey);
        return QueryServiceHelper.exists("pds_compreg", entityFilter.toArray());
    }

    /**
     * 判断项目是否已关闭或已终止
     */
    public static boolean isCloseOrTerminated(long projectId) {
        // A project id of 0 skips the database and reports not closed.
        if(projectId == 0) {
            return false;
        }
        // Builds id = projectId AND (bizstatus = closed OR bizstatus = terminated); the or() is
        // nested inside the inner filter so the id condition applies to both statuses.
        QFilter qFilters = new QFilter("id", "=", projectId).and(new QFilter("bizstatus", "=",ProcessStatusEnums.CLOSED.getValue())
                    .or("bizstatus","=",ProcessStatusEnums.TERMINATED.getValue()));
        if(QueryServiceHelper.exists("src_project", qFilters.toArray())) {
            return true;
        }
        return false;
    }

    /**
     * True only when the organisations returned for view number "02" include the organisation of
     * the current request; an empty or null list gives false.
     */
    private static boolean currOrgIsPurchaseOrg() {
        IOrgService orgService = ServiceFactory.getService(IOrgService.class);
        // The second argument false is passed unchanged to the org service; the same call appears
        // in getPurchaseOrg and setOrgFilter so all three agree on the organisation list.
        List<Long> orgIds = orgService.getAllOrgByViewNumber("02", false);
        if(kd.bos.orm.util.CollectionUtils.isEmpty(orgIds)) {
            return Boolean.FALSE;
        }
        return orgIds.contains(RequestContext.get().getOrgId());
    }

    /**
     * Returns the current request's organisation id when it is in the view "02" organisation list,
     * otherwise 0; 0 therefore means either an empty list or a current organisation outside it.
     */
    public static long getPurchaseOrg() {
        IOrgService orgService = ServiceFactory.getService(IOrgService.class);
        List<Long> orgIds = orgService.getAllOrgByViewNumber("02", false);
        if(kd.bos.orm.util.CollectionUtils.isEmpty(orgIds)) {
        	return 0L;
        }
        if(orgIds.contains(RequestContext.get().getOrgId())) {
        	return RequestContext.get().getOrgId();
        }
        return 0L;
    }

    /**
     * Fills the org field only when it is still empty and the current organisation passes
     * currOrgIsPurchaseOrg; an org the user already picked is never overwritten.
     */
    public static void setDefaultOrg(IDataModel iDataModel, String entityNum) {
        DynamicObject org = iDataModel.getDataEntity().getDynamicObject("org");
        if(Objects.isNull(org) && currOrgIsPurchaseOrg()) {
            // Asks which organisations the current user holds the fixed permission item on for
            // entityNum; a null result leaves the field empty.
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(
                            RequestContext.get().getCurrUserId(), null, entityNum, "47150e89000000ac");
            if (Objects.isNull(hasPermOrgResult)) {
                return;
            }
            Object orgId = RequestContext.get().getOrgId();
            // The current organisation is written when the user has all-organisation permission or
            // it is in the permitted set; otherwise the field stays empty.
            if (hasPermOrgResult.hasAllOrgPerm() || hasPermOrgResult.getHasPermOrgs().contains(orgId)) {
                iDataModel.setValue("org", orgId);
            }
        }
    }

    /**
     * 调整采购组织值
     * @param iDataModel
     */
    public static void savePurOrg(IDataModel iDataModel) {
        // Copies the primary key of the org_tmp reference into org; when org_tmp is empty the org
        // field is left unchanged.
        DynamicObject purOrg = iDataModel.getDataEntity().getDynamicObject("org_tmp");
        if(purOrg == null) {
            return;
        }
        iDataModel.setValue("org", purOrg.getPkValue());
    }

    /**
     * Returns property IN (organisations of view "02"), and when the user lacks all-organisation
     * permission on entityNum it also requires property IN (permitted organisations).
     */
    public static QFilter setOrgFilter(String property, String entityNum) {
        IOrgService orgService = ServiceFactory.getService(IOrgService.class);
        List<Long> purchaseOrgIds = orgService.getAllOrgByViewNumber("02", false);
        QFilter qFilter = new QFilter(property, "in", purchaseOrgIds);
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                        null, entityNum, "47150e89000000ac");
        // Users with all-organisation permission get only the organisation list condition, so the
        // permission list is not checked for them.
        if(!hasPermOrgResult.hasAllOrgPerm()) {
            qFilter.and(new QFilter(property, "in", hasPermOrgResult.getHasPermOrgs()));
        }
        return qFilter;
    }

    /**
     * Combines the platform's list permission filters for the entity and app with AND; returns
     * null when no non-null filter comes back, so callers must allow for a missing filter.
     */
    public static QFilter setListPermissionFilter(String entityNum, String appId) {
        QFilter qFilter = null;
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        List<QFilter> filters = PermissionFilterUtil.getListPermissionFilters(dataEntityType, true, appId, null, new UserService());
        // The first non-null filter becomes the result object and each later one is attached to it
        // with and(); null entries are skipped.
        for (QFilter filter : filters){
            if(Objects.isNull(filter)) {
                continue;
            }
            if(qFilter != null) {
                qFilter.and(filter);
            }else {
                qFilter = filter;
            }
        }
        return qFilter;
    }

    /**
     * 链接过滤器
     * @param qFilters 过滤器
     * @return QFilter 最终链接后的过滤器
     */
    public static QFilter joinFilterByAnd(QFilter... qFilters) {
        // Joins the non-null filters with AND in argument order; for example (null, a, b) gives a
        // with b attached. With no arguments or only nulls it returns null.
        QFilter resultFilter = null;
        for (QFilter qFilter : qFilters) {
            if(Objects.isNull(qFilter)) {
                continue;
            }
            if(resultFilter != null) {
                resultFilter.and(qFilter);
            }else {
                resultFilter = qFilter;
            }
        }
        return resultFilter;
    }

    /**
     * Same as joinFilterByAnd but attaches filters with or(); the first non-null argument is the
     * object returned.
     */
    public static QFilter joinFilterByOr(QFilter... qFilters) {
        QFilter resultFilter = null;
        for (QFilter qFilter : qFilters) {
            if(Objects.isNull(qFilter)) {
                continue;
            }
            if(resultFilter != null) {
                resultFilter.or(qFilter);
            }else {
                resultFilter = qFilter;
            }
        }
        return resultFilter;
    }

    /**
     * 设置下拉列表值，字段来源实体，不包含单据体及关联属性
     * @param view
     * @param entityName 实体key
     * @param controlName 待设值字段控件名称
     */
    public static void setCombListValue(IFormView view, String entityName, String controlName) {
        // Fills the combo without base data reference properties.
        setCombListValue(view, entityName, controlName, false);
    }

    /**
     * 设置下拉列表值，字段来源实体，不包含单据体
     * @param view 视图
     * @param entityName 实体key
     * @param controlName 待设值字段控件名称
     * @param includeRef 是否包括基础资料属性
     */
    public static void setCombListValue(IFormView view, String entityName, String controlName, boolean includeRef) {
        //获取实体属性列表
        Map<String, String> propetiesMap = PdsMetadataUtil.getAllProMap(entityName, true, includeRef);
        // A null or empty property map leaves the combo's items unchanged rather than clearing
        // them.
        if(null == propetiesMap || propetiesMap.size() == 0) {
            return;
        }
        //过滤掉以_id结尾的属性
        propetiesMap.entrySet().removeIf(e -> e.getKey().endsWith("_id"));

        // Each remaining property becomes one combo item built by PdsMetadataUtil.
        List<ComboItem> combList = PdsMetadataUtil.buildPropComboItems(propetiesMap);
        // Only the file object, extension filter and data source configuration pages get an extra
        // item with value "id", so their users can pick the bill primary key.
        if("pds_fileobject".equals(view.getEntityId()) || "pds_extfilter".equals(view.getEntityId())
                        || "pds_datasource".equals(view.getEntityId())) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(ResManager.loadKDString("单据(ID)", "PdsCommonUtils_0", "scm-pds-common")));
            item.setValue("id");
            combList.add(item);
        }
        if(null == combList || combList.size() == 0) {
        	return;
        }
        //设置下拉列表值
        ComboEdit fieldsCombo = (ComboEdit) view.getControl(controlName);
        if(null != fieldsCombo) {
            fieldsCombo.setComboItems(combList);
        }
    }

    /**
     * 获取多值下拉列表值
     * @return 下拉列表值集合
     */
    public static Set<String> getMulComboFieldValue(IDataModel model, String fieldName) {
        // Splits the stored value on commas and drops empty parts; for example ",a,b,a," gives {a,
        // b}. A null value gives null, not an empty set.
        Object obj = model.getValue(fieldName);
        if(obj == null) {
            return null;
        }
        return new HashSet<>(Arrays.asList(obj.toString().split("\\,")))
                        .stream().filter(s -> !"".equals(s))
                        .collect(Collectors.toSet());
    }

    /**
     * Row-based twin of the model version: the same splitting and null rule, but it reads the
     * value straight from the data row.
     */
    public static Set<String> getMulComboFieldValue(DynamicObject row, String fieldName) {
        Object obj = row.get(fieldName);
        if(obj == null) {
            return null;
        }
        return new HashSet<>(Arrays.asList(obj.toString().split("\\,")))
                        .stream().filter(s -> !"".equals(s))
                        .collect(Collectors.toSet());
    }

    /**
     * 获取srm扩展参数
     * @param number 扩展参数编号
     * @return DynamicObject
     */
    public static DynamicObject getSrmExtData(String number) {
        // Extension data is cached in PdsObjectPools under "pds_extdata|" plus the number, so
        // later calls skip the query; only enabled records are queried.
        String key = "pds_extdata|" + number;
        DynamicObject extData = (DynamicObject)PdsObjectPools.getInstance(key);
        // A null cached value also triggers a query, so a number with no enabled record is looked
        // up again on every call.
        if(extData == null) {
            QFilter qfilter = new QFilter("number", "=", number);
            qfilter.and(new QFilter("enable", "=", "1"));
            extData = QueryServiceHelper.queryOne("pds_extdata", "id,number,name,remark", qfilter.toArray());
            PdsObjectPools.putInstance(key, extData);
        }
        return extData;
    }

    /**
     * 将非number类型对象长整型化
     * @param obj Object类型对象
     * @return long
     */
    public static long object2Long(Object obj) {
        // Returns 0 for null or for text Long.parseLong rejects; "42" gives 42 while "42.0" and
        // "12.5" give 0.
        long result = 0;
        if(Objects.nonNull(obj)) {
            try {
                result = Long.parseLong(obj.toString());
            } catch (NumberFormatException ignored) {}
        }
        return result;
    }

    /**
     * 将非number类型对象整形化
     * @param obj Object类型对象
     * @return int
     */
    public static int object2Integer(Object obj) {
        // Returns 0 for null, non-integer text or values beyond int range; "3000000000" fails
        // parsing and gives 0.
        int result = 0;
        if(Objects.nonNull(obj)) {
            try {
                result = Integer.parseInt(obj.toString());
            } catch (NumberFormatException ignored) {}
        }
        return result;
    }

    /**
     * 将非boolen类型对象转化为Boolen
     * @param obj Object类型对象
     * @return boolean
     */
    public static boolean object2Boolean(Object obj) {
        // Boolean values pass through; otherwise only the exact text "1" or "true" gives true, so
        // "TRUE" and "yes" give false.
        if(null == obj) {
            return false;
        } else if(obj instanceof Boolean) {
            return (Boolean)obj;
        } else if(Objects.equals(String.valueOf(obj), "1")
                        || Objects.equals(String.valueOf(obj), "true")) {
            return true;
        }
        return false;
    }

    /**
     * 将非BigDecimal类型对象转换为BigDecimal
     * @param obj Object类型对象
     * @return BigDecimal
     */
    public static BigDecimal object2BigDecimal(Object obj) {
        // Returns BigDecimal.ZERO for null or for text that BigDecimal cannot parse, so callers
        // can add the result without a null check.
        BigDecimal result = BigDecimal.ZERO;
        if(Objects.nonNull(obj)) {
            try {
                result = new BigDecimal(obj.toString());
            } catch (NumberFormatException ignored) {}
        }
        return result;
    }

    /**
     * 获取自定义参数sourcetype
     * @param iFormView 视图
     * @return String类型
     */
    public static String getCustomParams(IFormView iFormView) {
        // Returns the "sourcetype" custom parameter as text, or null when it is missing.
        String number = null;
        Map<String, Object> params = iFormView.getFormShowParameter().getCustomParams();
        //获取自定义参数
        Object sourceType = params.get("sourcetype");
        if (Objects.nonNull(sourceType)) {
            number = sourceType.toString();
        }
        return number;
    }

    /**
     * Generic form of getCustomParams: any custom parameter turned into text with String.valueOf,
     * or null when the key is absent.
     */
    public static String getCustomParamsByMenu(IFormView iFormView, String paramPro) {
        String paramValStr = null;
        Map<String, Object> params = iFormView.getFormShowParameter().getCustomParams();
        // 获取自定义参数
        Object paramVal = params.get(paramPro);
        if (Objects.nonNull(paramVal)) {
            paramValStr = String.valueOf(paramVal);
        }
        return paramValStr;
    }

    /**
     * 获取源单据
     * @param view 视图
     * @return DynamicObject 对象
     */
    public static DynamicObject getProjectObj(IFormView view) {
        // Goes up two view levels: the parent is treated as a component view and its parent as the
        // project view; either missing, or a project view that isValidBillType rejects, gives
        // null.
        IFormView componentView = view.getParentView();
        if(Objects.isNull(componentView)) {
            return null;
        }
        IFormView projectView = componentView.getParentView();
        if(Objects.isNull(projectView) || !isValidBillType(projectView)) {
            return null;
        }
        // The project view may be the project itself or a bid change holding a project reference;
        // an add-supplier component reads the project from its own model; any other project view
        // returns its own data entity.
        if("src_project".equals(projectView.getEntityId())) {
            return projectView.getModel().getDataEntity();
        } else if ("src_bidchange".equals(projectView.getEntityId())) {
            return projectView.getModel().getDataEntity().getDynamicObject("project");
        } else if("src_addsupplier".equals(componentView.getEntityId())) {
            return componentView.getModel().getDataEntity().getDynamicObject("project");
        } else {
            return projectView.getModel().getDataEntity();
        }
    }

    /**
     * 集合数据放入页面缓存内
     * @param iPageCache 页面缓存对象
     * @param key 页面缓存键值
     * @param value 集合数据
     */
    public static void setPageCache(IPageCache iPageCache, String key, Object value) {
        // Appends "|" plus the value to whatever is cached under the key, so repeated calls build
        // a list; an empty cache first gives "|5", then "|5|7".
        String cache = iPageCache.get(key);
        if(Objects.isNull(cache)) {
            cache = "";
        }
        // The leading separator from the first append is harmless because getPageCache drops empty
        // parts.
        iPageCache.put(key,cache+"|"+value);
    }

    /**
     * 集合数据放入页面缓存内
     * @param iPageCache 页面缓存对象
     * @param key 页面缓存键值
     * @param set 集合数据
     */
    @SuppressWarnings("unchecked")
    public static void setPageCache(IPageCache iPageCache, String key, Set<Long> set) {
        // Replaces the entry instead of appending: the key is removed first, so an empty or null
        // set leaves nothing cached.
        iPageCache.remove(key);
        if(kd.bos.orm.util.CollectionUtils.isEmpty(set)) {
            return;
        }
        // The ids are stored pipe-separated; {3, 5} becomes "3|5" in the set's iteration order.
        iPageCache.put(key, set.stream().map(String::valueOf).collect(Collectors.joining("|")));
    }

    /**
     * 获取页面缓存集合
     * @param iPageCache 页面缓存对象
     * @param key 页面缓存键值
     * @return Set<Long>
     */
    @SuppressWarnings("unchecked")
    public static Set<Long> getPageCache(IPageCache iPageCache, String key) {
        // Reads ids written by either setPageCache overload; a missing or empty entry gives an
        // empty mutable set.
        String cache = iPageCache.get(key);
        if(StringUtils.isNotEmpty(cache)) {
            // Empty parts from a leading "|" are filtered out before parsing; any non-numeric part
            // makes Long.parseLong throw.
            return Arrays.stream(cache.split("\\|")).filter(StringUtils::isNotEmpty)
                            .map(Long::parseLong).collect(Collectors.toSet());
        }
        return new HashSet<>();
    }

    /**
     * 是否开启其它系数
     * @param formView 当前单据视图
     * @param properties 文本控件集合
     */
    public static void isEnableOthRatio(IFormView formView, String properties) {
        // Reads the isratio_oth parameter by fixed application and parameter identifiers; the
        // stored value is expected to be a Boolean because it is cast directly.
        Object isRatioOthObj = ParamUtil.getParamObj("0DUM2+6E41IA", "isratio_oth");
        // The controls are shown only for a non-null true value; a missing parameter hides them.
        if(Objects.nonNull(isRatioOthObj) && (Boolean) isRatioOthObj) {
            formView.setVisible(Boolean.TRUE, properties);
        } else {
            formView.setVisible(Boolean.FALSE, properties);
        }
    }

    /**
     * 判断分录行中是否有重复的行
     * @param rows 分录集合
     * @param key1 主键一
     * @param key2 主键二
     * @param key3 主键三
     * @return Map<String, Object> succed:true/false, message:
     */
    public static Map<String, Object> isRepeatForEntry(DynamicObjectCollection rows,
                                                       String key1, String key2, String key3) {
        // Finds duplicate rows by a composite key of up to three fields; the result map always
        // holds "succed" and "message", with message empty when there is no duplicate.
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        boolean succed = true;
        Map<String, Integer> countMap = new HashMap<>();
        StringBuilder message = new StringBuilder();
        int i = 1;
        for(DynamicObject row : rows) {
            // Reference fields contribute their primary key and null fields an empty string,
            // through getFieldValue.
            String key = getFieldValue(row, key1);
            if(key2 != null) {
                key += "|" + getFieldValue(row, key2);
            }
            if(key3 != null) {
                key += "|" + getFieldValue(row, key3);
            }
            // Only a key that trims to empty is skipped; with key2 given, two empty fields give
            // "|", which is not blank, so such rows are still compared.
            if("".equals(key.trim())) {
                i++;
                continue;
            }
            // The first row with a key is only counted; each later row with the same key adds its
            // 1-based row number. Keys A, B, A, A list rows 3 and 4.
            Integer count = countMap.get(key);
            if(count != null) {
                // Row numbers after the first are separated by a full-width comma to match the
                // localized message.
                if(message.length() == 0) {
                    message.append(MessageFormat.format(ResManager.loadKDString("第{0}行", "PdsCommonUtils_1", "scm-pds-common", new Object[0]), String.valueOf(i)));
                } else {
                    message.append("，");
                    message.append(MessageFormat.format(ResManager.loadKDString("第{0}行", "PdsCommonUtils_1", "scm-pds-common", new Object[0]), String.valueOf(i)));
                }
                countMap.put(key, count + 1);
                succed = false;
            } else {
                countMap.put(key, 1);
            }
            // 增加行号
            i++;
        }
        // The final message adds the entry's display name in front of the collected row numbers.
        if(!succed) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", String.format(ResManager.loadKDString("%1$s 分录中这些行重复了，请检查： %2$s", "PdsCommonUtils_2", "scm-pds-common"),
                    rows.getDynamicObjectType().getDisplayName(), message));
        }
        return resultMap;
    }

    /**
     * 通过BOS 的DynamicObject 对象和需要获取值的键，获取该BOS 的DynamicObject 对象的字符串形式的值
     * @param row
     * @param key
     * @return
     */
    private static String getFieldValue(DynamicObject row, String key) {
        // Turns a field into text for key building: null gives "", a reference gives its primary
        // key, anything else its toString.
        Object value = row.get(key);
        if(null == value) {
            return "";
        } else if(value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject)value).getPkValue());
        } else {
            return value.toString();
        }
    }

    /**
     * 根据单位，进行精度处理
     * @param iDataModel 模型
     * @param unitObj 单位
     * @param oldValue 修改前值
     * @param properties 修改字段
     * @param rowIndex 行号
     */
    public static void setScaleByUnit(IDataModel iDataModel, DynamicObject unitObj,
                                      BigDecimal oldValue, String properties, int rowIndex) {
        // A zero value is left unchanged, so no field update is made for it.
        if(BigDecimal.ZERO.compareTo(oldValue) == 0) {
            return;
        }
        // The scale comes from the unit's precision; precisionaccount picks the rounding, and a
        // null precisionaccount makes the String switch throw.
        int scale = unitObj.getInt("precision");
        String precisionAccount = unitObj.getString("precisionaccount");
        RoundingMode roundingMode;
        // "2" rounds toward zero and "3" away from zero; anything else rounds half up. With scale
        // 2, 1.235 gives 1.23, 1.24 and 1.24 respectively.
        switch (precisionAccount) {
            case "2": roundingMode = RoundingMode.DOWN; break;
            case "3": roundingMode = RoundingMode.UP; break;
            default: roundingMode = RoundingMode.HALF_UP; break;
        }
        iDataModel.setValue(properties, oldValue.setScale(scale, roundingMode), rowIndex);
    }

    /**
     * 降序排序
     * @param map 未排序的map
     * @return 排序后的map
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortDescend(Map<K, V> map) {
        // Sorts entries by their values in descending numeric order and returns them in a
        // LinkedHashMap so the order survives iteration.
        List<Map.Entry<K, V>> list = new ArrayList<>(map.entrySet());
        // Values are compared as BigDecimal parsed from toString, so {a=2, b=10, c=1} orders b, a,
        // c numerically; a value that is not numeric text throws NumberFormatException.
        list.sort(
                        (o1, o2) -> {
                            int compare = new BigDecimal(o1.getValue().toString()).compareTo(new BigDecimal(o2.getValue().toString()));
                            return -compare;
                        });
        Map<K, V> returnMap = new LinkedHashMap<>(16);
        for (Map.Entry<K, V> entry : list) {
            returnMap.put(entry.getKey(), entry.getValue());
        }
        return returnMap;
    }

    /**
     * 升序排序
     * @param map 未排序的map
     * @return 排序后的map
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortAscend(Map<K, V> map) {
        // Ascending twin of sortDescend, with the same BigDecimal comparison and the same need for
        // numeric values.
        List<Map.Entry<K, V>> list = new ArrayList<>(map.entrySet());
        list.sort((o1, o2) -> {
            int compare = new BigDecimal(o1.getValue().toString()).compareTo(new BigDecimal(o2.getValue().toString()));
            return compare;
        });
        Map<K, V> returnMap = new LinkedHashMap<>(16);
        for (Map.Entry<K, V> entry : list) {
            returnMap.put(entry.getKey(), entry.getValue());
        }
        return returnMap;
    }

    /**
     * 校验插件
     * @param view 视图
     * @return 成功、失败
     */
    @SuppressWarnings("deprecation")
    public static boolean verifyExtPlugin(IFormView view) {
        try{
            // Loads the class named in the pluginname field and builds it with its no-argument
            // constructor purely as a check; the instance is thrown away.
            Class.forName(view.getModel().getDataEntity().getString("pluginname")).newInstance();
            return true;
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ext){
            view.showMessage(ResManager.loadKDString("该插件无法实例化，请确认插件的路径及名称是否正确。", "PdsCommonUtils_3", "scm-pds-common"));
            return false;
        }
    }

    /**
     * 校验插件
     * @param view 视图
     * @return 成功、失败
     */
    @SuppressWarnings("deprecation")
    public static boolean verifyEntryExtPlugin(IFormView view) {
        // Checks every entry row with a non-blank pluginname the same way and reports all failing
        // class names in one message.
        DynamicObjectCollection rows = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        boolean isSucced = true;
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : rows) {
            String plugName = row.getString("pluginname");
            // Blank rows are skipped, so an entry with no plugin names passes.
            if(StringUtils.isBlank(plugName)) {
                continue;
            }
            try{
                Class.forName(plugName).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ext){
                sb.append(plugName);
                sb.append(";\n");
                isSucced = false;
            }
        }
        // Failing names are joined with ";" and a line break and shown once, after all rows have
        // been tried.
        if(!isSucced) {
            view.showMessage(String.format(ResManager.loadKDString("这些插件无法实例化，请确认插件的路径及名称是否正确： %1$s", "PdsCommonUtils_10", "scm-pds-common"), sb.toString()));
        }
        return isSucced;
    }

    /**
     * Returns null for a null or empty list without calling the save service; otherwise the save
     * service's result is returned as-is.
     */
    public static Object[] saveDynamicObjects(List<DynamicObject> objs) {
        if(objs == null || objs.size() == 0) {
            return null;
        }
        return SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
    }

    /**
     * Array overload with the same null-or-empty rule.
     */
    public static Object[] saveDynamicObjects(DynamicObject[] objs) {
        if(objs == null || objs.length == 0) {
            return null;
        }
        return SaveServiceHelper.save(objs);
    }

    /**
     * Single-object overload; a null object returns null without saving.
     */
    public static Object[] saveDynamicObjects(DynamicObject obj) {
        if(obj == null) {
            return null;
        }
        return SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    /**
     * The ISV id is read once from the metadata database and cached in PdsObjectPools under
     * "isv_id".
     */
    public static String getIsvId() {
        String isvId = (String)PdsObjectPools.getInstance("isv_id");
        if(isvId != null) {
            return isvId;
        }
         // Only the first row of T_BAS_ISV is used; with no rows the result is null.
         isvId = DB.query(DBRoute.meta, "select FISVID from T_BAS_ISV", rs -> {
            String isv = null;

            if(rs.next()) {
                isv = rs.getString(1);
            }
            return isv;
        });

        // A null id is also put into the pool, but getInstance then returns null, so the query
        // runs again on the next call.
        PdsObjectPools.putInstance("isv_id", isvId);
        return isvId;
    }

    /**
     * Writes the ISV id into the model's isv_id field.
     */
    public static void setIsvId(IFormView view) {
        String isvId = getIsvId();
        view.getModel().setValue("isv_id", isvId);
        // Resetting the changed flag keeps this programmatic value from marking the form as
        // edited.
        view.getModel().setDataChanged(false);
    }

    public static DynamicObject getCurrentUserId(){
        // Returns the current user's bos_user record loaded through the cache, not just the id.
        return BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(), "bos_user");
    }

    /**
     * 根据源单据数据创建单据体行
     * @param targetView 目标form
     * @param sourceEntity 源实体
     * @param sourceQfilter 过滤条件
     */
    public static void createEntryEntity(IFormView targetView, String sourceEntity, QFilter sourceQfilter,
                                         Set<String> excFields, String entryEntity) {
        // Rebuilds the target entry from records of sourceEntity: existing rows are deleted first,
        // so a filter that matches nothing leaves the entry empty.
        AbstractFormDataModel model = (AbstractFormDataModel)targetView.getModel();
        model.deleteEntryData(entryEntity);
        String selectfields = kd.scm.common.util.DynamicObjectUtil.getSelectfields(sourceEntity, true);
        // Source rows are ordered by purchase list id and then supplier id, and row i of the
        // result becomes new row i of the entry.
        DynamicObject[] srouceRows = BusinessDataServiceHelper.load(sourceEntity, selectfields, new QFilter[] {sourceQfilter}, "purlist.id,supplier.id");
        if(srouceRows == null || srouceRows.length == 0) {
            return;
        }
        // A null exclusion set is treated as empty so every grid property is copied.
        if(excFields == null) {
            excFields = Collections.emptySet();
        }
        EntryGrid entryGrid =(EntryGrid) targetView.getControl(entryEntity);
        List<String> properties = kd.scm.common.util.DynamicObjectUtil.getContainerProperties(entryGrid);
        TableValueSetter ts = new TableValueSetter();
        // Properties come from the target entry grid's columns; each one is read from the source
        // row by the same name.
        for (int i = 0; i < srouceRows.length; i++) {
            final DynamicObject row = srouceRows[i];
            for (String pro : properties) {
                if(excFields.contains(pro)) {
                    continue;
                }
                try{
                    // The special field srcentryid receives the source row's primary key, which
                    // links each new row back to its source record.
                    if(pro.equals("srcentryid")) {
                        ts.set("srcentryid", row.getPkValue(), i);
                        continue;
                    }
                    // References are written as primary keys and collections as deep clones, so
                    // the new rows do not share row objects with the loaded source data.
                    if(row.get(pro) instanceof DynamicObject) {
                        ts.set(pro, row.getDynamicObject(pro).getPkValue(), i);
                    } else if(row.get(pro) instanceof DynamicObjectCollection) {
                        ts.set(pro, cloneCols(row, pro), i);
                    } else {
                        ts.set(pro, row.get(pro), i);
                    }
                }catch (Exception e) {
                    BizLog.log(e.getMessage());
                }

            }
        }
        // All values are applied in one batch, creating exactly one entry row per source record.
        model.batchCreateNewEntryRow(entryEntity, ts);
    }

    /**
     * 获取连接ERP参数
     */
    public static String getConnectErp() {
        // Reads the connecterp parameter by fixed identifiers; a missing or empty value gives an
        // empty string, never null.
        Object obj = ParamUtil.getParamObj("eae607fb000143ac", "connecterp");
        if(Objects.isNull(obj) || StringUtils.isEmpty(obj.toString())) {
            return "";
        }
        return String.valueOf(obj);
    }

    /**
     * 获取此项目标段项名称为"ByItem"的标段
     */
    public static DynamicObject getNoPackageNameObj(long projectId) {
		// Loads only the package field of the src_packagef7 record for the project whose
		// packagename is "ByItem"; null when none exists.
		QFilter projectFilter = new QFilter("project", "=", projectId);
		projectFilter.and("packagename", "in", "ByItem");
        DynamicObject packageObj = BusinessDataServiceHelper.loadSingle("src_packagef7", "package", new QFilter[] {projectFilter});
        return packageObj;
    }

    /**
     * 设置单据下拉操作
     * @param view 视图
     * @param bizObject 单据
     * @param OperateField 操作单下拉字段名称
     */
    public static void setOperateListValue(IFormView view, DynamicObject bizObject, String OperateField) {
        // Passing null as the valid key set lists every operation of the business object.
        setOperateListValue(view, bizObject, OperateField, null);
    }

    /**
     * 设置单据下拉操作
     * @param view 视图
     * @param bizObject 单据
     * @param OperateField 操作单下拉字段名称
     */
    public static void setOperateListValue(IFormView view, DynamicObject bizObject, String OperateField, Set<String> validKeySet) {
        // Nothing happens if the control is missing from the page.
        ComboEdit entityOpCombo = (ComboEdit) view.getControl(OperateField);
        if(null == entityOpCombo) {
            return;
        }

        // A null business object clears both the items and the selected value so no stale
        // operation stays picked.
        if(null == bizObject) {
            entityOpCombo.setComboItems(new ArrayList<>());
            view.getModel().setValue(OperateField, "");
            return;
        }

        //获取业务单据对应的所有快捷操作
        String entityNumber = bizObject.getString("number");
        // Operations are read from the metadata of the entity whose number the business object
        // holds.
        List<ComboItem> comboList = PdsMetadataUtil.getOpreateComboItemList(entityNumber);

        //非空时，过滤操作单
        if(null != validKeySet && validKeySet.size() > 0) {
            Iterator<ComboItem> iterator = comboList.iterator();
            while(iterator.hasNext()) {
                ComboItem item = iterator.next();
                if(!validKeySet.contains(item.getValue())) {
                    iterator.remove();
                }
            }
        }

        // A filter that removes every operation clears the combo and its value in the same way as
        // a null object; when items remain, the current value is not reset.
        if(null == comboList || comboList.size() == 0) {
            entityOpCombo.setComboItems(new ArrayList<>());
            view.getModel().setValue(OperateField, "");
            return;
        }
        //设置下拉列表值
        entityOpCombo.setComboItems(comboList);
    }

    /**
     * 获取操作单据之前的原Obj
     * @param objs 当前页面修改后的单据对象
     */
    public static DynamicObject[] getPreviousObjs(DynamicObject[] objs) {
        //获取单据ID
        List<Long> idList = Arrays.asList(objs).stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        Long[] pkIds = idList.toArray(new Long[0]);
        // Reloads the saved versions of the given bills by id so callers can compare them with the
        // edited copies; the array must be non-empty because the type comes from its first
        // element.
        DynamicObject[] previousObjs = BusinessDataServiceHelper.load(pkIds, objs[0].getDynamicObjectType());
        return previousObjs;
    }

    /**
     * 获取自定义参数
     * @param currView 视图
     * @return 自定义参数
     */
    public static Map<String, Object> getCustomParamMap(IFormView currView) {
        FormShowParameter formShowParameter = currView.getFormShowParameter();
        return formShowParameter.getCustomParams();
    }

    /**
     * 获取自定义参数
     * @param currView 视图
     * @param key 自定义参数key
     * @return 自定义参数值
     */
    public static Object getCustomParamValue(IFormView currView, String key) {
        // Returns null when the custom parameter map is null or empty, or the key has no value.
        Map<String, Object> paramMap = getCustomParamMap(currView);
        if(null == paramMap || paramMap.size() == 0) {
           return null;
        }
        Object valurObj = paramMap.get(key);
        if(null == valurObj) {
            return null;
        }
        return valurObj;
    }

    /**
     * 获取列表上ID自定义参数
     * @param currView 视图
     * @return 自定义参数
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getSelectPrimaryKeysMap(IFormView currView) {
        // Adds the selected list rows' ids under "billid" in the view's custom parameter map and
        // returns that same map.
        Map<String, Object> paramMap = getCustomParamMap(currView);
        BillList list = (BillList)currView.getControl("billlistap");
        Object[] selectedRows = list.getSelectedRows().getPrimaryKeyValues();
        // Selected keys are converted with object2Long, so a key that does not parse becomes 0.
        List<Long> billIds = Arrays.asList(selectedRows).stream().map(row -> PdsCommonUtils.object2Long(row)).collect(Collectors.toList());
        paramMap.put("billid", billIds);
        return paramMap;
    }

    /**
     * 获取属性对象，用于插件带入
     * @param evt
     * @return
     */
    public static ChangeData getPropertyChangedData(PropertyChangedArgs evt) {
        // Only the first change in the set is examined; a null entry or a negative row index gives
        // null.
        ChangeData[] changeSet = evt.getChangeSet();
        ChangeData changeData = changeSet[0];
        if(null == changeData) {
            return null;
        }
        int rowIndex = changeData.getRowIndex();
        if(rowIndex < 0) {
            return null;
        }
        return changeData;
    }
    /**
     * 获取属性新变更的值
     * @param evt
     * @return
     */
    public static Object getPropertyChangedNewValue(PropertyChangedArgs evt) {
        // Returns the new value of that first change, or null when getPropertyChangedData rejects
        // it.
        ChangeData changeData = getPropertyChangedData(evt);
        if(null == changeData) {
            return null;
        }
        return changeData.getNewValue();
    }

    /**
     * 获取行上的某个属性值，用于插件带入
     * @param evt
     * @param fieldName
     * @return
     */
    public static Object getPropertyChangedRowObject(PropertyChangedArgs evt, String fieldName) {
        // Reads fieldName from the changed row's data entity, under the same rules as
        // getPropertyChangedData.
        ChangeData changeData = getPropertyChangedData(evt);
        if(null == changeData) {
            return null;
        }
        return changeData.getDataEntity().get(fieldName);
    }

    /**
     * 根据Qfilter加载单据，该函数会查询两次DB，对于需要的字段多的时候有优势，如果获取少量字段，减少一次DB连接的函数更合适
     * @param entityName 单据实体名称
     * @param qfilter 过滤条件
     * @return 单据数组
     */
    public static DynamicObject[] loadBillObjsByQFilter(String entityName, QFilter qfilter) {
        //先查询ID
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "id", qfilter.toArray());
        // First queries only ids; no match returns an empty array, never null.
        if(rows.size() == 0) {
            return new DynamicObject[0];
        }
        //获取有效单据的ID
        Object[] pkIds = new Object[rows.size()];
        for(int i = 0; i < rows.size(); i++) {
            pkIds[i] = rows.get(i).getLong("id");
        }

        //仅在最后加载需要返回出去的单据
        DynamicObject[] billObjs = BusinessDataServiceHelper.load(
                pkIds, BusinessDataServiceHelper.newDynamicObject(entityName).getDynamicObjectType());
        // The full records are loaded by id with the type taken from a newly created blank object
        // of the entity.
        return billObjs;
    }

    /**
     * 根据Qfilter加载第一张单据，无数据时返回新建的空单据
     * @param entityName 单据实体名称
     * @param qfilter 过滤条件
     * @return 单据
     */
    public static DynamicObject loadBillObjByQFilter(String entityName, QFilter qfilter, String orderBy) {
        //仅获取单据的ID
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "id", qfilter.toArray(), orderBy);
        // Never returns null: with no match a new unsaved blank object is returned, so callers
        // must check its id to tell the cases apart.
        if(rows.size() == 0) {
            return BusinessDataServiceHelper.newDynamicObject(entityName);
        }
        //直接加载单一单据
        return BusinessDataServiceHelper.loadSingle(rows.get(0).getLong("id"), entityName);
    }

    /**
     * 根据Qfilter加载单据，该函数采用了查询DB的全部字段，可用于获取较多字段，减少字段获取不全异常
     * @param entityName 单据实体名称
     * @param qfilter 过滤条件
     * @return 单据数组
     */
    public static DynamicObject[] loadBillObjsByQFilter(String entityName, QFilter qfilter, String orderBy) {
        // Loads every field listed by DynamicObjectUtil.getSelectfields with one load call,
        // ordered by orderBy.
        String selectProperties = kd.scm.common.util.DynamicObjectUtil.getSelectfields(entityName, false);
        return BusinessDataServiceHelper.load(entityName, selectProperties, qfilter.toArray(), orderBy);
    }

    /**
     * 根据ID加载单据，该函数采用了查询DB的全部字段，可用于获取较多字段，减少字段获取不全异常
     * @param entityName 单据实体名称
     * @param idSet ID集合
     * @return 单据数组
     */
    public static DynamicObject[] loadBillObjsByIdSet(String entityName, Set<Long> idSet) {
        //获取有效单据的ID
        Object[] pkIds = idSet.toArray(new Object[0]);

        //仅在最后加载需要返回出去的单据
        DynamicObject[] billObjs = BusinessDataServiceHelper.load(
                pkIds, BusinessDataServiceHelper.newDynamicObject(entityName).getDynamicObjectType());
        // Loads the records whose ids are in idSet, typed by a blank object of the entity; the set
        // must not be null.
        return billObjs;
    }

    /**
    * ArrayList分割
    * @param list
    * @param mm 每份多少条
    * @return
    */
    public static <T> List<List<T>> splitList(List<T> list, int mm) {
        // Splits a list into chunks of mm elements; null or empty input gives an immutable empty
        // list.
        if(null == list || list.size() == 0) {
            return Collections.emptyList();
        }

        // Chunk count is the ceiling of size over mm: 10 elements with mm 3 give (10 + 2) / 3 = 4
        // chunks of 3, 3, 3 and 1. An mm of 0 divides by zero.
        int limit = (list.size() + mm - 1) / mm;
        //切片操作，切片后使用并行处理
        List<List<T>> splitList = Stream.iterate(0, n -> n + 1).limit(limit).parallel().map(a -> list.stream().skip(a * mm).limit(mm).parallel().collect(Collectors.toList())).collect(Collectors.toList());
        return splitList;
    }

    /**
     * 转换数据成字符串
     * @param obj 对象
     * @param defaultValue 默认值
     * @return 字符串
     */
    public static String object2String(Object obj, String defaultValue) {
        // Blank input returns defaultValue, or "" when defaultValue is null.
        if(StringUtils.isBlank(obj)) {
            if(null != defaultValue) {//默认值不为空时，则返回默认值
                return defaultValue;
            }//否则，返回空字符串
            return "";
        }

        // Strings and other objects use toString; a list or set yields only its first element as
        // text, or "" when empty, with a set's first element following its iteration order.
        if(obj instanceof String) {
            return obj.toString();
        } else if(obj instanceof List) {
            List<?> objList = (List<?>)obj;
            return (null != objList && objList.size() != 0) ? objList.get(0).toString() : "";
        } else if(obj instanceof Set<?>) {
            Set<?> objSet = (Set<?>)obj;//获取第一个值
            return (null != objSet && objSet.size() != 0) ? objSet.iterator().next().toString() : "";
        } else {
            return obj.toString();
        }
    }


    public static String set2String(Set<String> valueSet){
        return String.join(",",valueSet);
    }

    public static String list2String(List<String> valueList){
        return String.join(",", valueList);
    }

    public static String list2StringUseTab(List<String> valueList){
        return String.join("\n", valueList);
    }

    /**
     * Unboxes each element; a null element in the list throws NullPointerException.
     */
    public static int[] list2IntegerArray(List<Integer> valueList){
        int[] valueArray = new int[valueList.size()];
        int i = 0;
        for (Integer integer : valueList){
            valueArray[i++] = integer;
        }
        return valueArray;
    }

    public static String[] list2StringArray(List<String> valueList){
        String[] valueArray = new String[valueList.size()];
        int i = 0;
        for (String value : valueList){
            valueArray[i++] = value;
        }
        return valueArray;
    }

    public static Object[] list2ObjectArray(List<Object> valueList){
        Object[] valueArray = new Object[valueList.size()];
        int i = 0;
        for (Object value : valueList){
            valueArray[i++] = value;
        }
        return valueArray;
    }

    public static DynamicObject[] list2DynamicObjectArray(List<DynamicObject> valueList){
        DynamicObject[] valueArray = new DynamicObject[valueList.size()];
        int i = 0;
        for (DynamicObject value : valueList){
            valueArray[i++] = value;
        }
        return valueArray;
    }

    /**
     * 根据业务实体的number查询到实体单据id
     * @param entityName 实体名称
     * @param number 实体number
     * @return long
     */
    public static long getBasedataIdByNumber(String entityName, String number) {
        // Returns the id of a record with the given number, or 0 when none exists.
        QFilter qfilters = new QFilter("number", "=", number);
        DynamicObject baseDataObj = QueryServiceHelper.queryOne(entityName, "id", qfilters.toArray());
        if(null != baseDataObj) {
            return baseDataObj.getLong("id");
        }
        return 0;
    }

    /**
     * 拷贝单据体行对象，需要setSeq时seq值>0
     * @param oldObj 创建单据的源单据分录表行对象
     * @param newObj 新创建的单据的分录表行对象
     * @param properties 实体属性集合
     * @param excludedFields 不拷贝的字段
     * @param seq 行号,seq值>0时有效
     */
    public static void copyDynamicObjectValue(DynamicObject oldObj, DynamicObject newObj, List<String> properties,
                                              Set<String> excludedFields, int seq, String subfix, String prefix) {
        // Copies with target prefix and suffix and no source prefix or suffix.
        copyDynamicObjectValue(oldObj, newObj, properties, excludedFields, seq, subfix, prefix, "", "");
    }

    /**
     * Copies each listed property from oldObj to newObj, reading sourcePrefix + property +
     * sourceSubfix and writing targetPrefix + property + targetSubfix; with target prefix "src_"
     * and suffix "_old", "price" is written to "src_price_old".
     */
    public static void copyDynamicObjectValue(DynamicObject oldObj, DynamicObject newObj, List<String> properties,
                                              Set<String> excludedFields, int seq, String targetSubfix, String targetPrefix,
                                              String sourceSubfix, String sourcePrefix) {
        if(null == targetSubfix) {
            targetSubfix = "";
        }
        if(null == targetPrefix) {
            targetPrefix = "";
        }
        if(null == sourceSubfix) {
            sourceSubfix = "";
        }
        if(null == sourcePrefix) {
            sourcePrefix = "";
        }
        // Null prefixes and suffixes were normalised to "" above, so string concatenation never
        // inserts "null".
        for (String property : properties) {
            String sourceField = sourcePrefix + property + sourceSubfix;
            String targetField = targetPrefix + property + targetSubfix;
            // The exclusion set is checked against the bare property name, not the prefixed or
            // suffixed names.
            if(null != excludedFields && excludedFields.size() > 0 && excludedFields.contains(property)) {
                continue;
            }
            // Any failure for one field, such as a missing property, is swallowed, so that field
            // is simply left uncopied.
            try{
                //设置转换后的分录值
                Object objValue = oldObj.get(sourceField);
                if(objValue instanceof DynamicObject) {
                    newObj.set(targetField, ((DynamicObject)objValue).getPkValue());
                } else if(objValue instanceof DynamicObjectCollection) {
                    newObj.set(targetField, cloneCols(oldObj, sourceField));
                } else {
                    newObj.set(targetField, objValue);
                }
            }catch (Exception e) {}
        }
        //设置转换后的分录号
        if(seq >= 0 && !properties.contains("fseq")) {
            // A seq of 0 or more is written unless properties contains "fseq"; pass a negative seq
            // to leave the row number untouched.
            newObj.set("seq", seq);
        }
    }

    public static void copyDynamicObjectValue(DynamicObject oldObj, DynamicObject newObj, List<String> properties,
                                              Set<String> excludedFields, int seq, String subfix) {
        copyDynamicObjectValue(oldObj, newObj, properties, excludedFields, seq, subfix,
                "", "", "");
    }

    /**
     * Mapping-driven copy: each entry is "source|target" or one name for both, and dotted pairs
     * like "entry.field|entry2.field2" copy child entry rows.
     */
    public static void copyDynamicObjectValue2(DynamicObject oldObj, DynamicObject newObj, List<String> properties,
                                              Set<String> excludedFields, int seq, String subfix) {
        if(null == subfix) {
            subfix = "";
        }
        Map<String, List<String>> entryFiedMap = new HashMap<>(properties.size());
        for(String propertyStr : properties) {
            String sourceProperty = propertyStr;
            String targetProperty = propertyStr;
            // Without "|" the same name serves as source and target.
            String[] propertys = propertyStr.split("\\|");
            if(propertys.length > 1) {
                sourceProperty = propertys[0];
                targetProperty = propertys[1];
            }
            String[] sourcePropertys = sourceProperty.split("\\.");
            String[] targetPropertys = targetProperty.split("\\.");
            // When both sides are dotted, "entryentity.price|entry2.taxprice" is grouped under key
            // "entryentity|entry2" with value "price|taxprice"; a dotted name on only one side
            // falls through and is read as a plain path.
            if(sourcePropertys.length > 1 && targetPropertys.length > 1) {
                String key = sourcePropertys[0] + '|' + targetPropertys[0];
                String value = sourcePropertys[1] + '|' + targetPropertys[1];
                putMap_ListValue(entryFiedMap, key, value);
                continue;
            }
            // Exclusion is checked against the target name, and the suffix is applied only at this
            // header level.
            if(null != excludedFields && excludedFields.size() > 0 && excludedFields.contains(targetProperty)) {
                continue;
            }
            try{
                //设置转换后的分录值
                Object objValue = oldObj.get(sourceProperty);
                if(objValue instanceof DynamicObject) {
                    newObj.set(targetProperty + subfix, ((DynamicObject)objValue).getPkValue());
                } else if(objValue instanceof DynamicObjectCollection) {
                    newObj.set(targetProperty + subfix, cloneCols(oldObj, sourceProperty));
                } else {
                    newObj.set(targetProperty + subfix, objValue);
                }
            }catch (Exception e) {}
        }
        //设置转换后的分录号
        if(seq >= 0 && !properties.contains("fseq")) {
            newObj.set("seq", seq);
        }

        // For each entry pair, one new target row is added per source row, after any existing
        // target rows, and the child fields are copied by a recursive call.
        for (Map.Entry<String, List<String>> entry : entryFiedMap.entrySet()) {
            String[] entityNames = entry.getKey().split("\\|");
            DynamicObjectCollection sourceRows = oldObj.getDynamicObjectCollection(entityNames[0]);
            if(null == sourceRows || sourceRows.size() == 0) {
                continue;
            }
            DynamicObjectCollection targetRows = newObj.getDynamicObjectCollection(entityNames[1]);
            // Child row numbers restart at 1 for every entry pair, and the recursion passes a null
            // suffix so child fields keep their mapped names.
            int entrySeq = 1;
            for (DynamicObject sourceRow : sourceRows) {
                DynamicObject targetRow = targetRows.addNew();
                copyDynamicObjectValue2(sourceRow, targetRow, entry.getValue(), excludedFields, entrySeq++, null);
            }
        }
    }

    public static void copyDynamicObjectValue(DynamicObject oldObj, DynamicObject newObj, List<String> properties,
                                              Set<String> excludedFields, int seq) {
        copyDynamicObjectValue(oldObj, newObj, properties, excludedFields, seq, "");
    }

    public static void copyDynamicObjectValue(DynamicObject oldObj, DynamicObject newObj, DataEntityPropertyCollection properties,
                                              Set<String> excludedFields, int seq) {
        // Turns the type's property collection into names and copies with no suffix.
        List<String> propertiesList = properties.stream().map(e -> e.getName()).collect(Collectors.toList());
        copyDynamicObjectValue(oldObj, newObj, propertiesList, excludedFields, seq, "");
    }

    /**
     * 拷贝单据体行对象到模型的指定行
     * @param oldObj 创建单据的源单据分录表行对象
     * @param properties 实体属性集合
     * @param excludedFields 不拷贝的字段
     * @param model 模型
     * @param rowIndex 待写入行号
     * @param subfix 字段后缀
     */
    public static void copyDynamicObjectValue(DynamicObject oldObj, List<String> properties, Set<String> excludedFields,
                                              IDataModel model, int rowIndex, String subfix, String prefix) {
        // Writes into the model at rowIndex instead of into a record: reads the bare property and
        // sets prefix + property + subfix.
        if(null == subfix) {
            subfix = "";
        }
        if(null == prefix) {
            prefix = "";
        }
        // Exclusions use the bare name; per-field exceptions are swallowed so one bad field does
        // not stop the rest.
        for (String property : properties) {
            if(null != excludedFields && excludedFields.size() > 0 && excludedFields.contains(property)) {
                continue;
            }
            try{
                //设置转换后的分录值
                Object objValue = oldObj.get(property);
                if(objValue instanceof DynamicObject) {
                    model.setValue(prefix + property + subfix, ((DynamicObject)objValue).getPkValue(), rowIndex);
                } else if(objValue instanceof DynamicObjectCollection) {
                    model.setValue(prefix + property + subfix, cloneCols(oldObj, property), rowIndex);
                } else {
                    model.setValue(prefix + property + subfix, objValue, rowIndex);
                }
            }catch (Exception e) {}
        }
    }

    public static void copyDynamicObjectValue(DynamicObject oldObj, List<String> properties, Set<String> excludedFields,
                                              IDataModel model, int rowIndex) {
        // Row copy with no prefix or suffix.
        copyDynamicObjectValue(oldObj, properties, excludedFields, model, rowIndex, "", "");
    }

    /**
     * 拷贝单据对象到模型
     * @param oldObj 创建单据的源单据分录表行对象
     * @param properties 实体属性集合
     * @param excludedFields 不拷贝的字段
     * @param model 模型
     * @param subfix 字段后缀
     */
    public static void copyDynamicObjectValue(DynamicObject oldObj, List<String> properties, Set<String> excludedFields,
                                              IDataModel model, String subfix, String prefix) {
        // Header-level twin of the row copy above, calling setValue without a row index.
        if(null == subfix) {
            subfix = "";
        }
        if(null == prefix) {
            prefix = "";
        }
        for (String property : properties) {
            if(null != excludedFields && excludedFields.size() > 0 && excludedFields.contains(property)) {
                continue;
            }
            try{
                //设置转换后的分录值
                Object objValue = oldObj.get(property);
                if(objValue instanceof DynamicObject) {
                    model.setValue(prefix + property + subfix, ((DynamicObject)objValue).getPkValue());
                } else if(objValue instanceof DynamicObjectCollection) {
                    model.setValue(prefix + property + subfix, cloneCols(oldObj, property));
                } else {
                    model.setValue(prefix + property + subfix, objValue);
                }
            }catch (Exception e) {}
        }
    }

    /**
     * 根据业务实体编号获取对应的业务组件名字
     * @param entityKey
     * @param compKey
     * @return
     */
    public static String getShowCompTitle(String entityKey, String compKey, DynamicObject bidComp) {

        // When no component record is supplied, the enabled registration is looked up from the
        // entity and component keys.
        if(Objects.isNull(bidComp)) {
            bidComp = getCompRegData(entityKey, compKey);
        }

        //获取标签页名称
        String title = "";
        // The registration's name is preferred; otherwise the display name of compKey's entity
        // metadata is used, which needs compKey to resolve to metadata.
        if(null != bidComp) {
            title = bidComp.getString("name");
        } else {
            MainEntityType type = MetadataServiceHelper.getDataEntityType(compKey);
            title = type.getDisplayName().toString();
        }
        return title;
    }

    public static DynamicObject getCompRegData(String entityKey, String compKey) {
        // Only enabled registrations are searched; a null entityKey or compKey drops that
        // condition, so passing both null gives any enabled registration.
        QFilter bidCompfilter = new QFilter("enable", "=", "1");

        if(null != entityKey) {
            bidCompfilter.and("biznode.bizobject", "=", entityKey);
        }

        if(null != compKey) {
            bidCompfilter.and("bizobject.number", "=", compKey);
        }

        return BusinessDataServiceHelper.loadSingle(
                "pds_compreg", "id,name", new QFilter[] {bidCompfilter});
    }

    /**
     * 根据当前实体名称判断业务单据是否有源单号
     * @param entityName
     * @return
     */
    public static boolean isNotProjectBill(String entityName) {
        // True when the entity is one whose bills refer to a project rather than being a project.
        if(getNotProjectBill().contains(entityName)) {
            return true;
        }
        return false;
    }

    /**
     * 源单号为非项目号的业务实体
     * @return
     */
    public static Set<String> getNotProjectBill() {
        // A new set is built on every call, so changes made by a caller do not reach later calls.
        Set<String> billSet = new HashSet<>(8);
        billSet.add("src_negotiatebill");
        billSet.add("tnd_tenderbill");
        billSet.add("tnd_quotebill");
        billSet.add("src_bidchange");
        billSet.add("tnd_bidchange");
        billSet.add("src_batchdecision");
        billSet.add("src_bidopenapply");
        billSet.add("tnd_bidenroll");
        billSet.add("tnd_inviteletter");
        billSet.add("tnd_winnotice");
        billSet.add("tnd_quotebill_tool");
        billSet.add("tnd_tenderbill_tool");
        billSet.add("pds_noticesupplier");
        return billSet;
    }

    /**
     * 设置字段是否必填
     * @param view  视图
     * @param fieldName 字段
     * @param mustInput 必填
     */
    public static void setFieldMastInput(IFormView view, String fieldName, boolean mustInput) {

        // Only text, base data and combo edits support the required flag here; other control types
        // and missing controls are ignored.
        Control cont = view.getControl(fieldName);

        if(cont instanceof TextEdit) {
            TextEdit td = (TextEdit) cont;
            td.setMustInput(mustInput);
        }

        if(cont instanceof BasedataEdit) {
            BasedataEdit td = (BasedataEdit) cont;
            td.setMustInput(mustInput);
        }

        if(cont instanceof ComboEdit) {
            ComboEdit td = (ComboEdit) cont;
            td.setMustInput(mustInput);
        }
    }

    /**
     * 设置列表标题
     * @param view           当前视图
     * @param entrygrid      当前视图
     * @param fieldId        字段ID
     * @param fieldName      字段名称
     */
    public static void setEntryGridTitle(IFormView view, String entrygrid, String fieldId, String fieldName) {
        // Replaces the header text of one column in the named entry grid; the grid must exist on
        // the page.
        EntryGrid grid = (EntryGrid)view.getControl(entrygrid);
        grid.setColumnProperty(fieldId, "header", new LocaleString(fieldName));
    }

    /**
     * 单据对应的项目是否按供应商开启
     * @param billObj 业务单据对象
     */
    public static boolean isOpenBySupplier(DynamicObject billObj) {
        // Reads the isopenbysupplier flag of the flow configuration referenced by srctype, with
        // false as the default and the bill's primary key passed as context; a null bill gives
        // false.
        if(null != billObj) {
            long sourceFlowId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("srctype"));
            return ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", 
                        sourceFlowId, "isopenbysupplier", false, SrmCommonUtil.getPkValue(billObj)));
        }
        return false;
    }
    
    /**
     * 通过源项目ID判断按供应商开启
     * @param projectId
     * @return
     */
    public static boolean isOpenBySupplier(long projectId) {
        // Loads only the srctype field of the project; ids of 0 or less give false without a
        // query.
        if(projectId > 0) {
            DynamicObject billObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project", "srctype");
            return isOpenBySupplier(billObj);
        }
        return false;
    }

    /**
     * 获取多语言下实体字段名称
     * @param view
     * @param entityName
     * @param type
     * @param entryName
     * @return
     */
    public static  Map<String, String> getProMapFromPageCache(IFormView view, String entityName, String type, String entryName) {
        // Property maps are cached per page as JSON under entity_type or entity_type_entry, for
        // example "src_project_base_entryentity".
        Map<String, String> proMap = new HashMap<>();

        if(StringUtils.isBlank(entityName)) {
            return proMap;
        }

        String key;
        if(StringUtils.isNotEmpty(entryName)) {
            key = entityName + '_' + type + '_' + entryName;
        } else {
            key = entityName + '_' + type;
        }

        // A cache hit is deserialised straight back into a map.
        String proMapString = view.getPageCache().get(key);
        if(null != proMapString) {
            proMap = (Map<String, String>) SerializationUtils.fromJsonString(proMapString, proMap.getClass());
        } else {

            // On a miss, type "base" reads base data properties from a new blank object for the
            // entry, and any other type reads the property type map; type must not be null.
            if(type.equals("base")) {
                proMap = PdsMetadataUtil.getDynamicBDProperties(BusinessDataServiceHelper.newDynamicObject(entityName), entryName);
            } else {
                proMap = PdsMetadataUtil.getProTypeMap(entityName, true);
            }

            view.getPageCache().put(key, SerializationUtils.toJsonString(proMap));//缓存属性列表
        }

        return proMap;
    }

    /**
     * 从表单动态参数里面获取参数集合
     * @param view
     * @param key
     * @return
     */
    public static <T> Set<T> getSetFormShowParam(IFormView view, String key) {
        // Returns an immutable empty set when there are no custom parameters or the key is absent.
        Map<String, Object> paramMap = view.getFormShowParameter().getCustomParams();
        if(null == paramMap) {
            return Collections.emptySet();
        }
        Object obj = paramMap.get(key);
        if(null == obj) {
            return Collections.emptySet();
        }

        // The value's text is parsed as a JSON set; element types are whatever the parser yields,
        // since T is unchecked.
        return (Set<T>) SerializationUtils.fromJsonString(obj.toString(), Set.class);
    }

    /**
     * 设置多选类型
     * @param view
     * @param key
     */
    public static void setMultiBasedataValue(IFormView view, String key) {
        // A non-empty set fills the multi-select base data field of the same key; an empty one
        // hides the field instead.
        Set<Long> idSet = PdsCommonUtils.getSetFormShowParam(view, key);
        if(idSet.size() > 0) {
            MultiBasedataUtils.setMultiBasedataForModel(view.getModel(), idSet, key);
        } else {
            view.setVisible(false, key);
        }
    }

    /**
     * 设置多选下拉控件
     * @param view
     * @param key
     */
    public static void setMultiListValue(IFormView view, String key) {
        // Stores the values as a comma-joined string; an empty set hides the field.
        Set<String> idSet = PdsCommonUtils.getSetFormShowParam(view, key);
        if(idSet.size() > 0) {
            view.getModel().setValue(key, String.join(",", idSet));
        } else {
            view.setVisible(false, key);
        }
    }

    /**
     * 获取超过一半的数量
     * @param count 总数
     * @return 超过一半的数量
     */
    public static int getMoreThanHalfCount(int count) {
        // Integer division of count + 1: 5 gives 3 and 4 gives 2.
        return (count + 1) / 2;
    }

    /**
     * 取集合的交集
     * @param set1 集合1
     * @param set2 集合2
     * @return 集合
     */
    @SuppressWarnings("unchecked")
    public static <T> Set<T> getIntersectSet(Set<T> set1, Set<T> set2) {
        // Either set null or empty gives an immutable empty set; otherwise a new set holding the
        // elements of both inputs.
        if(null == set1 || set1.size() == 0 || null == set2 || set2.size() == 0) {
            return Collections.emptySet();
        }
        Set<T> result = new HashSet<>(set1.size() + set2.size());
        result.addAll(set1);
        result.retainAll(set2);
        return result;
    }

    /**
     * 取集合的交集
     * @param list1 集合1
     * @param list2 集合2
     * @return 集合
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getIntersectList(List<T> list1, List<T> list2) {
        if(null == list1 || list1.size() == 0 || null == list2 || list2.size() == 0) {
            return Collections.emptyList();
        }
        // Keeps list1's order and duplicates: [1, 2, 2, 3] with [2, 3] gives [2, 2, 3].
        List<T> result = new ArrayList<>(list1.size() + list2.size());
        result.addAll(list1);
        result.retainAll(list2);
        return result;
    }

    /**
     * 根据属性去重
     * @param keyExtractor 对象
     * @return 过滤器
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, Object> keyExtractor) {
        // The map lives in the returned predicate, so each call starts with no keys seen, while
        // reusing one predicate remembers keys from earlier uses.
        Map<Object, Boolean> map = new HashMap<>();
        // putIfAbsent returns null only for the first element with a given key, so later elements
        // with that key are filtered out.
        return t -> map.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

    /**
     * 根据供应商，获取对应操作用户，统一操作人
     * @param specialSupUserIds 供应商操作人
     * @param userIds 操作人实体用户
     */
    public static void getSupUser(Set<Long> specialSupUserIds, Set<Long> userIds) {
        // Adds the user ids linked to the given pur_supuser records into userIds, which is the
        // output; empty input leaves it unchanged.
        if(kd.bos.orm.util.CollectionUtils.isEmpty(specialSupUserIds)) {
            return;
        }
        // Ids that match no record add nothing, and users already present are not duplicated.
        DynamicObjectCollection specialUserDyns = QueryServiceHelper.query("pur_supuser", "id,user", new QFilter[] {new QFilter("id", "in", specialSupUserIds)});
        for(DynamicObject specialUserDyn : specialUserDyns) {
            userIds.add(specialUserDyn.getLong("user"));
        }
    }

    /**
     * 项目开标前不显示招标书
     * @param billObj 业务单据对象
     */
    public static boolean isShowTenderBeforeBidOpen(DynamicObject billObj) {
        // Once the bid opening status is no longer the not-open value, the tender is always shown.
        if(!BidOpenStatusEnums.NOOPEN.getValue().equals(billObj.getString("openstatus"))) {
            return true;
        }
        // Before opening, the tender is hidden only when the flow configuration's
        // ishidetenderbeforeopen flag is true.
        long sourceFlowId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("srctype"));
        if(!ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig",
                sourceFlowId, "ishidetenderbeforeopen", false, SrmCommonUtil.getPkValue(billObj)))) {
            return true;
        }
        return false;
    }

    /**
     *	根据含税判断设置单价字段显示/隐藏
     * @param isVie
     * @param isChanged
     */
    public static void setPriceProByTaxType(String taxType, String decisionType, IFormView view, boolean isVie, boolean isChanged) {
        // Passes the tax type, decision type and both flags to the extension plugin through the
        // context's parameter map.
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);
        context.getParamMap().put("taxtype", taxType);
        context.getParamMap().put("decisiontype", decisionType);
        context.getParamMap().put("isVie", isVie);
        context.getParamMap().put("ischanged", isChanged);
        // The plugin is looked up under PdsSetPriceProByTaxType's simple name, with its full class
        // name passed as the last argument.
        ExtPluginFactory.executeExtplugin(PdsSetPriceProByTaxType.class.getSimpleName(),
                context, true, PdsSetPriceProByTaxType.class.getName());
    }

    /**
     * 判断两个集合是否相同
     * @param a 集合1
     * @param b 集合2
     * @return 成功、失败
     */
    public static boolean isEqualCollection(Collection a, Collection b) {
        // Equal sizes plus mutual containment, so duplicate counts are not compared: [a, a, b] and
        // [a, b, b] count as equal.
        if (a.size() != b.size()) {
            return false;
        }
        for (Object value : a) {
            if (!b.contains(value)) {
                return false;
            }
        }
        for (Object o : b) {
            if (!a.contains(o)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 创建字符串集合
     * @param values 字符串列表
     * @return String集合
     */
    public static Set<String> buildSet(String... values) {
        // Builds a mutable set; repeated values collapse into one element.
        Set<String> set = new HashSet<>(values.length);
        for(String value : values) {
            set.add(value);
        }
        return set;
    }

    /**
     * 创建长整形集合
     * @param values 长整形列表
     * @return 长整形集合
     */
    public static Set<Long> buildSet(Long... values) {
        // Only positive ids are kept, so 0 and negative values are dropped; a null element throws
        // during unboxing.
        Set<Long> set = new HashSet<>(values.length);
        for(long value : values) {
            if(value > 0) {
                set.add(value);
            }
        }
        return set;
    }

    /**
     * 根据业务组件视图，获取源单据
     * @param compView 业务组件视图
     * @return 源单据数据包
     */
    public static DynamicObject getProjectObjByCompView(IFormView compView) {
        // Resolves the project from the component's direct parent view; a missing parent gives
        // null.
        IFormView parentView = compView.getParentView();
        if(Objects.isNull(parentView)) {
            return null;
        }

        // The form designer has no real bill, so it yields null.
        if(Objects.equals("ide_formdesigner", parentView.getEntityId())) {
            return null;
        }

        // Bills listed by getNotProjectBill give their project reference, the quote query page
        // gives its projectf7 field, and any other parent is treated as the project itself.
        if(PdsCommonUtils.getNotProjectBill().contains(parentView.getEntityId())) {
            return parentView.getModel().getDataEntity().getDynamicObject("project");
        } else if("src_quotebillquery".equals(parentView.getEntityId())) {
            return parentView.getModel().getDataEntity().getDynamicObject("projectf7");
        } else {
            return parentView.getModel().getDataEntity();
        }
    }

    /**
     * 根据业务组件视图，获取源单ID
     * @param compView 业务组件视图对象
     * @return 源单据ID
     */
    public static long getProjectIdByCompView(IFormView compView) {
        // Returns 0 when no project can be resolved.
        DynamicObject projectObj = getProjectObjByCompView(compView);
        if(null == projectObj) {
            return 0;
        }
        return projectObj.getLong("id");
    }

    /**
     * 根据业务组件视图，获取源单来源ID
     * @param compView 业务组件视图对象
     * @return 源单来源ID
     */
    public static long getSourceFlowIdByCompView(IFormView compView) {
        DynamicObject projectObj = getProjectObjByCompView(compView);
        if(null == projectObj) {
            return 0;
        }
        // Reads the project's source flow id through the srctype reference.
        return projectObj.getLong("srctype.id");
    }

    /**
     * 根据业务组件视图，获取源单含税性质
     * @param compView 业务组件视图对象
     * @return 含税性质
     */
    public static String getTaxTypeByCompView(IFormView compView) {
        DynamicObject projectObj = getProjectObjByCompView(compView);
        if(null == projectObj) {
            return null;
        }
        return projectObj.getString("taxtype");
    }

    /**
     * 根据业务组件视图，获取单据定价类型
     * @param compView 业务组件视图
     * @return 单价类型
     */
    public static String getTieredTypeByCompView(IFormView compView) {
        DynamicObject projectObj = getProjectObjByCompView(compView);
        if(null == projectObj) {
            return null;
        }
        return projectObj.getString("tieredtype");
    }

    /**
     * 复制数据包对象集合
     * @param cols 数据包对象集合
     * @return 复制后的新的数据包对象集合
     */
    public static DynamicObjectCollection cloneCols(DynamicObjectCollection cols) {
        // Builds a new collection of the same type and adds a clone of every row made by
        // OrmUtils.clone.
        DynamicObjectCollection newCols = new DynamicObjectCollection(cols.getDynamicObjectType(), cols);
        for(DynamicObject col : cols) {
            DynamicObject newCol = (DynamicObject)OrmUtils.clone(col, true, true);
            newCols.add(newCol);
        }
        return newCols;
    }

    /**
     * 复制单据体字段数据包
     * @param row 数据包对象
     * @param pro 需要复制的数据包字段名称
     * @return 按指定字段复制后的数新的据包对象
     */
    public static DynamicObjectCollection cloneCols(DynamicObject row, String pro) {
        // Clones the collection held in the row's pro field.
        return cloneCols(row.getDynamicObjectCollection(pro));
    }

    /**
     * 复制文件
     * @param row 单据对象
     * @param pro 实体名称
     * @return 文件
     */
    public static DynamicObjectCollection cloneAttachment(DynamicObject row, String pro) {
        // Attachments are collections too, so this only delegates to cloneCols.
        return cloneCols(row, pro);
    }

    /**
     * 复制文件
     * @param cols 文件数据包对象
     * @return 文件
     */
    public static DynamicObjectCollection cloneAttachment(DynamicObjectCollection cols) {
        return cloneCols(cols);
    }

    /**
     * 清空黑名单字段
     * @param newObj 新数据包对象
     * @param excludedFields 黑名单集合
     */
    public static void cleanExcludedFieldValue(DynamicObject newObj, Set<String> excludedFields) {
        // Sets each property named in excludedFields to null; the set must not be null.
        List<String> properties = kd.scm.common.util.DynamicObjectUtil.getDynamicAllProperties(newObj);
        for (String property : properties) {
            if(excludedFields.contains(property)) {
                newObj.set(property, null);
            }
        }
    }

    /**
     * ID-根据源单据号获取单据
     * @param projectNo 源单据号
     * @return 单据ID
     */
	public static long getProjectIdByProjectNo(String projectNo) {
        // Blank numbers and unknown numbers both give 0.
        if(StringUtils.isBlank(projectNo)) {
            return 0;
        }
        DynamicObject projectObj = QueryServiceHelper.queryOne("src_project", "id", 
                 new QFilter[]{new QFilter("billno", "=", projectNo)});
        if(null == projectObj) {
            return 0;
        }
		return projectObj.getLong("id");
    }
    
    /**
     * 根据业务实体名称获取节点编码
     * @param entityName 单据实体number
     * @return 节点编码号
     */
    public static String getNodeNoByEntityName(String entityName) {
        // Returns the number of the pds_biznode record whose business object has this entity
        // number, or null.
        QFilter qfilter = new QFilter("bizobject.number", "=", entityName);
        DynamicObject nodeObj = QueryServiceHelper.queryOne("pds_biznode", "number", qfilter.toArray());
        if(null == nodeObj) {
            return null;
        }
        return nodeObj.getString("number");
    }

    /**
     * 根据业务实体名称获取节点ID
     * @param entityName 单据实体number
     * @return 节点ID
     */
    public static long getNodeIdByEntityName(String entityName) {
        QFilter qfilter = new QFilter("bizobject.number", "=", entityName);
        DynamicObject nodeObj = QueryServiceHelper.queryOne("pds_biznode", "id", qfilter.toArray());
        if(null == nodeObj) {
            return 0;
        }
        return nodeObj.getLong("id");
    }

    /**
     * 根据ID 获取节点单据实体名称
     * @param nodeId 节点ID
     * @return 单据名称
     */
    public static String getNodeEntityNameById(long nodeId) {
        // Reverse lookup: node id to its business object's entity number, or null.
        QFilter qfilter = new QFilter("id", "=", nodeId);
        DynamicObject nodeObj = QueryServiceHelper.queryOne("pds_biznode", "bizobject.number", qfilter.toArray());
        if(nodeObj != null) {
            return nodeObj.getString("bizobject.number");
        }
        return null;
    }

    /**
     * 将上下文参数转换为Map型参数
     * @param context 上下文
     * @return 参数Map
     */
    public static Map<String, Object> convertParamMap(ExtPluginContext context) {
        // Returns null, not an empty map, when the context has no parameters.
        if(null == context.getParamMap() || context.getParamMap().size() == 0) {
            return null;
        }
        Map<String, Object> paramMap = new HashMap<>(context.getParamMap().size());
        for(Map.Entry<Object, Object> entry : context.getParamMap().entrySet()) {
            // Keys are cast to String, so a non-String key throws ClassCastException.
            paramMap.put((String)entry.getKey(), entry.getValue());
        }
        return paramMap;
    }

    /**
     * 删除业务单据与业务组件
     * @param billObj 需要删除的业务对象
     */
    public static void deleteBillAndComp(DynamicObject billObj) {
        // Reloads the bill by its primary key, then deletes each of its component records by id
        // and finally the bill itself.
        if(null == billObj) {
            return;
        }
        // Reloading gives TemplateUtil the full saved data instead of whatever fields the passed
        // object held.
        billObj = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(), billObj.getDataEntityType().getName());
        List<String> compKeys = TemplateUtil.getCompKeyList(billObj);
        for(String compKey : compKeys) {
            DynamicObject compObj = TemplateUtil.getCompData(billObj, compKey);
            if(null != compObj) {
                DeleteServiceHelper.delete(compObj.getDataEntityType().getName(), new QFilter[]{
                        new QFilter("id", "=", SrmCommonUtil.getPkValue(compObj))
                    });
            }
        }
        DeleteServiceHelper.delete(billObj.getDataEntityType().getName(), new QFilter[]{
                new QFilter("id", "=", SrmCommonUtil.getPkValue(billObj))
            });
    }

    /**
     * 构建操作错误信息
     * @param result 操作结果
     * @param sb 错误信息
     */
    public static void buildOpErrorMessage(OperationResult result, StringBuilder sb) {
        // Appends the overall message and then every error or validation message, each followed by
        // a line break, into the caller's builder.
        sb.append(result.getMessage());
        for(IOperateInfo operateInfo : result.getAllErrorOrValidateInfo()) {
            sb.append(operateInfo.getMessage()).append('\n');
        }
    }

    /**
     * 根据实体名称获取流程角色ID集合
     * @param entityName 单据实体number
     */
    public static Set<Long> getBizRoleIdSetByEntityName(String entityName) {
        // Finds audited, enabled roles with a node whose business object is the entity; returns
        // null rather than an empty set when none match.
        QFilter roleFilter = new QFilter("status", "=", BillStatusEnum.AUDIT.getVal());
        roleFilter.and("enable", "=", Boolean.TRUE);
        roleFilter.and("entryentity.biznode.bizobject", "=", entityName);
        DynamicObjectCollection rows = QueryServiceHelper.query("pds_bizrole", "id", roleFilter.toArray());
        if(rows.size() == 0) {
            return null;
        }
        return rows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 获取页面ID Key
     * @param currentView 当前视图
     * @param fromEntityName  起始单据
     * @param toEntityName 目标单据
     * @return 页面ID Key
     */
    public static String getPageIdKey(IFormView currentView, String fromEntityName, String toEntityName) {
        // Builds "<pageId>_<from>_<to>_pageid", for example "P1_a_b_pageid" for page P1 and
        // entities a and b; a null view gives null.
        if(null == currentView) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(currentView.getPageId());//current pageid
        sb.append('_');
        sb.append(fromEntityName);//fromEntityName
        sb.append('_');
        sb.append(toEntityName);//toEntityName
        sb.append('_');
        sb.append("pageid");
        return sb.toString();
    }

    /**
     * 是否相等或者包含
     * @param sourceObj 数据包对象
     * @param targetStr 目标字符串
     * @return 成功、失败
     */
    public static boolean isEqualOrContain(Object sourceObj, String targetStr) {
        // A String must equal targetStr and a List or Set must contain it; other types, a null
        // source or a blank target give false.
        if(null != sourceObj && !StringUtils.isBlank(targetStr)) {
            if(sourceObj instanceof String) {
                return sourceObj.toString().equals(targetStr);
            } else if(sourceObj instanceof List) {
                return ((List)sourceObj).contains(targetStr);
            } else if(sourceObj instanceof Set) {
                return ((Set)sourceObj).contains(targetStr);
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 获取数据包对象的主键ID集合
     * @param rows 数据包对象
     * @return 主键ID集合
     */
    public static Long[] getPkIds(DynamicObjectCollection rows) {
        // Collects each row's id field into a Long array in row order.
        List<Long> idList = rows.stream()
                .map(e -> e.getLong("id")).collect(Collectors.toList());
        return idList.toArray(new Long[0]);
    }

    /**
     * 采购清单行是否可见（开标前无法查看）
     * @param billObj 业务单据包
     */
    public static boolean isShowPurlistItemBeforeOpen(DynamicObject billObj) {
        // After bid opening, purchase list items are always visible.
        String openStatus = billObj.getString("openstatus");
        if(!BidOpenStatusEnums.NOOPEN.getValue().equals(openStatus)) {
            return true;
        }

        // Before opening, the flow configuration flag isShowPurlistItemBeforeOpen can make them
        // visible.
        long sourceFlowId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("srctype"));
        if(ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig",
                sourceFlowId, "isShowPurlistItemBeforeOpen", false, SrmCommonUtil.getPkValue(billObj)))) {
            return true;
        }

        // Otherwise only the aptitude audit bill can show them, and only when the aptitude results
        // are open.
        if("src_aptitudeaudit".equals(billObj.getDataEntityType().getName())) {
            return isOpenApt(billObj);
        }
        return false;
    }

    public static boolean isOpenApt(DynamicObject billObj) {
        // The bill's own primary key is matched against billid in the opening tables.
        long projectId = SrmCommonUtil.getPkValue(billObj);
        QFilter aptFilter = new QFilter("billid", "=", projectId);
        aptFilter.and("isaptopen", "=", Boolean.TRUE);
        // Projects opened by supplier are checked in src_supplieropen; all others in
        // src_bidopenpackage.
        if(isOpenBySupplier(billObj)) {
            return QueryServiceHelper.exists("src_supplieropen",aptFilter.toArray());
        }
        return QueryServiceHelper.exists("src_bidopenpackage", aptFilter.toArray());
    }

    /**
     * 根据源单据和目标单据获取字段映射行
     * @param number 字段映射单号
     * @param sourceEntity 源单据
     * @param targetEneity 目标单据
     * @param scene 场景
     * @return 字段映射行
     */
	public static DynamicObjectCollection getFieldMapperRows(String number, String sourceEntity, String targetEneity, String scene){
        // A mapper number, when given, replaces the source and target entity conditions.
        QFilter qfilter = null;
        if(null != number) {
            qfilter = new QFilter("number", "=", number);
        } else {
            qfilter = new QFilter("sourcebill", "=", sourceEntity);
            qfilter.and("targetbill", "=", targetEneity);
        }
        // A mapper qualifies only if audited, enabled and holding at least one enabled entry row;
        // scene is added only when not null.
        qfilter.and("status", "=", BillStatusEnum.AUDIT.getVal());
        qfilter.and("enable", "=", "1");
        qfilter.and("entryentity.entryenable", "=", "1");
        if(null != scene) {
            qfilter.and("scene", "=", scene);
        }
        // 取isdefault最大的
        String oderBy = "isdefault desc,number";
        // Ordering by isdefault descending then number makes a default mapper win, with ties
        // broken by number.
        DynamicObjectCollection objs = QueryServiceHelper.query("pds_fieldmapper", "id", qfilter.toArray(), oderBy);
        if(objs.size() == 0) {
            return null;
        }
        // Only the first mapper is loaded and every one of its entry rows is returned; entryenable
        // only decides which mapper records qualify.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(objs.get(0).getLong("id"), "pds_fieldmapper");
        return obj.getDynamicObjectCollection("entryentity");
    }

    /**
     * 获取字段映射行
     * @param sourceEntity 源单据
     * @param targetEneity 目标单据
     * @return 字段映射行
     */
    public static DynamicObjectCollection getFieldMapperRows(String sourceEntity, String targetEneity) {
        // Finds mapper rows by source and target entity only, with no number and no scene.
        return getFieldMapperRows(null, sourceEntity, targetEneity, null);
    }

    /**
     * 获取字段映射行
     * @param sourceEntity 源单据
     * @param targetEneity 目标单据
     * @return 字段映射行
     */
     public static DynamicObjectCollection getFieldMapperRows(String number, String sourceEntity, String targetEneity) {
        return getFieldMapperRows(number, sourceEntity, targetEneity, null);
    }

    /**
     * 根据源单据和目标单据获取字段映射属性
     * @param number 字段映射单号
     * @param sourceEntity 源单据
     * @param targetEneity 目标单据
     * @param scene 场景
     * @return 实体属性集合
     */
	public static List<String> getPropertiesFromFieldMapper(String number, String sourceEntity, String targetEneity, String scene) {
        // Returns the non-empty source field names, or null when there is no mapper or none of its
        // rows name one.
        DynamicObjectCollection rows = getFieldMapperRows(number, sourceEntity, targetEneity, scene);
        if(null == rows || rows.size() == 0) {
            return null;
        }
        // Names may be dotted "entry.field" paths; getPropertiesMapFromFieldMapper groups them by
        // entry.
        List<String> properties = rows.stream().filter(e -> e.getString("sourcefield").length() > 0)
                        .map(e -> e.getString("sourcefield")).collect(Collectors.toList());
        if(null == properties || properties.size() == 0) {
            return null;
        }
        return properties;
    }

    /**
     * 根据源单据和目标单据获取字段映射属性
     * @param sourceEntity 源单据
     * @param targetEneity 目标单据
     * @return 实体属性
     */
     public static List<String> getPropertiesFromFieldMapper(String sourceEntity, String targetEneity) {
        return getPropertiesFromFieldMapper(null, sourceEntity, targetEneity, null);
    }

    /**
     * 根据源单据和目标单据获取字段映射属性
     * @param sourceEntity 源单据
     * @param targetEneity 目标单据
     * @return 字段映射属性
     */
     public static List<String> getPropertiesFromFieldMapper(String number, String sourceEntity, String targetEneity) {
        return getPropertiesFromFieldMapper(number, sourceEntity, targetEneity, null);
    }

     /**
     * 根据源单据和目标单据获取源字段|目标字段形式的映射属性
     * @param number 字段映射单号
     * @param sourceEntity 源单据
     * @param targetEneity 目标单据
     * @return 字段映射属性
     */
	public static List<String> getPropertiesFromFieldMapper2(String number, String sourceEntity, String targetEneity) {
        return getPropertiesFromFieldMapper2(number, sourceEntity, targetEneity, null);
    }

    /**
     * 根据源单据和目标单据获取字段映射属性
     * @param number 字段映射单号
     * @param sourceEntity 源单据
     * @param targetEneity 目标单据
     * @param scene 场景
     * @return 字段映射属性
     */
	public static List<String> getPropertiesFromFieldMapper2(String number, String sourceEntity, String targetEneity, String scene) {
        // Builds "source|target" pairs for copyDynamicObjectValue2; null when no usable row
        // exists.
        DynamicObjectCollection rows = getFieldMapperRows(number, sourceEntity, targetEneity, scene);
        if(null == rows || rows.size() == 0) {
            return null;
        }
        // Rows missing either field are skipped, so every pair always has both sides.
        List<String> properties = rows.stream().filter(e -> e.getString("sourcefield").length() > 0
                        && e.getString("targetfield").length() > 0)
                        .map(e -> e.getString("sourcefield") + '|'
                        + e.getString("targetfield"))
                        .collect(Collectors.toList());
        if(null == properties || properties.size() == 0) {
            return null;
        }
        return properties;
    }

    /**
     * 根据源单据和目标单据获取字段映射属性
     * @param sourceEntity 源单据
     * @param targetEneity 目标单据
     * @return 字段映射属性
     */
     public static List<String> getPropertiesFromFieldMapper2(String sourceEntity, String targetEneity) {
        return getPropertiesFromFieldMapper2(null, sourceEntity, targetEneity);
    }

    /**
     * 执行操作
     * @param billObj 实体对象
     */
    public static OperationResult doOperation(DynamicObject billObj, String operationKey) {
        // Runs with a fresh default operate option.
        return doOperation(billObj, operationKey, null);
    }

    /**
     * 执行操作
     * @param billObj 实体对象
     * @param option 操作参数
     */
    public static OperationResult doOperation(DynamicObject billObj, String operationKey, OperateOption option) {
        return doOperation(billObj.getDynamicObjectType().getName(), billObj.getLong("id"), operationKey, option);
    }

    /**
     * 执行操作
     * @param billObj 实体对象
     * @param isNeedWF 是否需要工作流
     */
    public static OperationResult doOperation(DynamicObject billObj, String operationKey, boolean isNeedWF) {
        return doOperation(billObj.getDynamicObjectType().getName(), billObj.getLong("id"), operationKey, null, isNeedWF);
    }

    /**
     * 执行操作
     * @param entityName 实体名称
     * @param billId 单据主键
     * @param option 操作参数
     */
    public static OperationResult doOperation(String entityName, long billId, String operationKey, OperateOption option) {
        return doOperation(entityName, billId, operationKey, option, false);
    }

    /**
     * Core single-bill executor; a bill id of 0 returns null without running anything.
     */
    public static OperationResult doOperation(String entityName, long billId, String operationKey, OperateOption option, boolean isNeedWF) {
        if(billId == 0) {
            return null;
        }
        OperationResult result = new OperationResult();
        if(null == option) {
            option = OperateOption.create();
        }
        // isStrict false and ishasright true are set on the caller's option object itself,
        // overwriting earlier values.
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ishasright", String.valueOf(true));
        // Workflow is turned off unless isNeedWF is true.
        if(!isNeedWF) {
            option.setVariableValue("WF", "false");
        }
        // An exception does not propagate; it becomes a failed result carrying its message, and
        // the exception is recorded through SRMStoreExceptionTraceHelper.
        try{
            result = OperationServiceHelper.executeOperate(
                    operationKey, entityName, new Long[] {billId}, option);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            SRMStoreExceptionTraceHelper.saveExceptionData(e);
        }
        return result;
    }

    /**
     * 生成单据编号，如果已存在，则再次产生单号
     * @param objectName 单据实体名称
     * @param billObj 单据对象
     */
    public static void setBillNo(String objectName, DynamicObject billObj) {
        // Does nothing when no code rule exists for the entity and bill.
        if(!CodeRuleServiceHelper.isExist(objectName, billObj, null)) {
            return;
        }
        String billNo = billObj.getString("billno");
        String preBillNo = billNo;
        // An existing bill number is kept as the first candidate; a new one is generated only when
        // blank, and generation returning blank ends the method.
        if(StringUtils.isBlank(billNo)) {
            billNo = CodeRuleServiceHelper.getNumber(objectName, billObj, null);
        }
        if(StringUtils.isBlank(billNo)) {
            return;
        }
        // The bill's own id is excluded from the uniqueness check, so a saved bill does not
        // collide with itself.
        long billId = SrmCommonUtil.getPkValue(billObj);
        //最多循环五次，防止死循环
        for(int i = 0; i < 5; i++) {
            // Up to five candidates are tried; if all five are taken the bill is left unchanged.
            QFilter billNoFilter = new QFilter("billno", "=", billNo);
            if(billId > 0) {
                billNoFilter.and("id", "!=", billId);
            }
            if(!QueryServiceHelper.exists(objectName, billNoFilter.toArray())) {
                // The field is written only when the free number differs from the original, so an
                // already unique number causes no change.
                if(null == preBillNo || !preBillNo.equals(billNo)) {
                    billObj.set("billno", billNo);
                }
                return;
            }
            // A taken number, including one already on the bill, is replaced by a newly generated
            // candidate.
            billNo = CodeRuleServiceHelper.getNumber(objectName, billObj, null);
        }
    }

    /**
     * 复制单据体数据
     * @param sourceRows 待复制的源数据
     * @param sourceObj 源数据对象
     * @param sourceEntry 源数据单据体名称
     * @param targetObj 目标单据对象
     * @param targetEntry 目标单据体名称
     * @param excludedFields 不进行复制的字段集合
     */
    public static void copyDynamicObjectEntryValue(DynamicObjectCollection sourceRows,
            DynamicObject sourceObj, String sourceEntry, DynamicObject targetObj, String targetEntry, Set<String> excludedFields) {
        // Appends rows without clearing the target and without copying row ids or sequence
        // numbers.
        copyDynamicObjectEntryValue(sourceRows, sourceObj, sourceEntry, targetObj, targetEntry, excludedFields, false, false);
    }

    /**
     * 复制单据体数据
     * @param sourceRows 待复制的源数据
     * @param sourceObj 源数据对象
     * @param sourceEntry 源数据单据体名称
     * @param targetObj 目标单据对象
     * @param targetEntry 目标单据体名称
     * @param excludedFields 不进行复制的字段集合
     * @param isRemoveAll 是否清空原单据体数据
     * @param isCopyEntryId 是否复制单据体行主键，一般源单据体和生成的目标单据体类型一致，个性情况需多加关注
     */
    public static void copyDynamicObjectEntryValue(DynamicObjectCollection sourceRows,
            DynamicObject sourceObj, String sourceEntry, DynamicObject targetObj, String targetEntry, Set<String> excludedFields,
            boolean isRemoveAll, boolean isCopyEntryId) {
        copyDynamicObjectEntryValue(sourceRows, sourceObj, sourceEntry, targetObj, targetEntry, excludedFields, isRemoveAll, isCopyEntryId, false);
    }

    /**
     * 复制单据体数据
     * @param sourceRows
     * @param sourceObj
     * @param sourceEntry 源数据单据体名称
     * @param targetObj
     * @param targetEntry 目标单据体名称
     * @param excludedFields
     * @param isRemoveAll 是否清空原单据体数据
     * @param isCopyEntryId 是否复制单据体行主键，一般源单据体和生成的目标单据体类型一致，个性情况需多加关注
     * @param isCopyEntrySeq 是否复制行号
     */
    public static void copyDynamicObjectEntryValue(DynamicObjectCollection sourceRows,
            DynamicObject sourceObj, String sourceEntry, DynamicObject targetObj, String targetEntry, Set<String> excludedFields,
            boolean isRemoveAll, boolean isCopyEntryId, boolean isCopyEntrySeq) {
        // When sourceRows is null or empty, the rows come from sourceEntry of sourceObj; if that
        // is empty too, nothing is copied.
        if(null == sourceRows || sourceRows.size() == 0) {
            sourceRows = sourceObj.getDynamicObjectCollection(sourceEntry);
        }

        if(null == sourceRows || sourceRows.size() == 0) {
            return;
        }

        DynamicObjectCollection targetRows = targetObj.getDynamicObjectCollection(targetEntry);
        // With isRemoveAll, existing target rows are removed before the new ones are added.
        if(isRemoveAll) {
        	targetRows.removeAll(targetRows);
        }
        List<String> rowProperties = null;
        int seq = 0;
        for(DynamicObject sourceRow : sourceRows) {
            DynamicObject targetRow = targetRows.addNew();
            // Property names are read once from the first new target row and reused for all rows,
            // then copied from the source row by the same names.
            if(null == rowProperties) {
                rowProperties = kd.scm.common.util.DynamicObjectUtil.getDynamicAllProperties(targetRow);
            }
            // The row number is either the source row's srcentryseq or a running count starting at
            // 1.
            seq = isCopyEntrySeq ? sourceRow.getInt("srcentryseq") : seq + 1;
            copyDynamicObjectValue(sourceRow, targetRow, rowProperties, excludedFields, seq);
            // The source row's primary key is written into "<targetEntry>_entryid", for example
            // "entryentity_entryid".
            if(isCopyEntryId) {
                targetRow.set(targetEntry + '_' + "entryid", sourceRow.getPkValue());
            }
        }
    }

    /**
     * 设置对象属性
     * @param obj 需要设置的对象
     * @param valueMap 属性值对
     */
    public static void setObjectValueFromMap(DynamicObject obj, Map<String, Object> valueMap) {
        // Sets every map entry on obj; a null or empty map does nothing.
        if(null == valueMap || valueMap.size() == 0) {
            return;
        }
        for(Map.Entry<String, Object> entry : valueMap.entrySet()) {
            obj.set(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 获取登录IP
     * @return 登录IP
     */
    public static String getLoginIp() {
        // Trims the request's login IP text and keeps its first comma-separated part.
        String loginIP = StringUtils.trim(RequestContext.get().getLoginIP());
        return getLoginIp(loginIP);
    }

    public static String getLoginIp(String loginIP) {
        if(StringUtils.isBlank(loginIP)) {
            return null;
        }
        // "a,b" gives "a"; parts are not trimmed individually, and blank input gives null.
        String[] loginIPs = loginIP.split("\\,");
        return loginIPs[0];
    }

    /**
     * 将数组型对象转化为Set
     * @param object 数组型对象
     * @return idSet
     */
    public static Set<Long> object2Set(Object object) {
        // Parses the object as a JSON array and returns null for an empty array.
        JSONArray jsonObjs = JSONArray.fromObject(object);
        if(null == jsonObjs || jsonObjs.size() == 0) {
            return null;
        }
        Set<Long> idSet = new HashSet<>(jsonObjs.size());
        for(int i = 0; i < jsonObjs.size(); i++) {
            Object obj = jsonObjs.get(i);
            // Null elements and the text "null" are skipped.
            if(null == obj || "null".equals(obj.toString())) {
                continue;
            }
            // Other elements go through object2Long, so non-numeric text becomes 0: ["5", "x",
            // null] gives {5, 0}.
            idSet.add(object2Long(jsonObjs.get(i)));
        }
        return idSet;
    }

    /**
     * 将整形数据转化为Set
     * @param values 整形数组
     * @return idSet
     */
    public static Set<Integer> object2Set(int[] values) {
        Set<Integer> idSet = new HashSet<>(values.length);
        for(int i = 0; i < values.length; i++) {
            idSet.add(values[i]);
        }
        return idSet;
    }

    /**
     * 验证业务单据是否为保存态
     * @param billObj 单据对象
     * @return 保存态，返回true
     */
    public static boolean isSaveStatus(DynamicObject billObj) {
        // A null bill counts as saved.
        if(null == billObj) {
            return true;
        }
        // A blank status defaults to the saved value, so it also counts as saved.
        String status = object2String(billObj.get("billstatus"), BillStatusEnum.SAVE.getVal());
        return BillStatusEnum.SAVE.getVal().equals(status);
    }

    /**
     * 验证视图是否为可用单据
     * @param view 视图
     * @return 有效视图，返回true
     */
    public static boolean isValidBillType(IFormView view) {
        if(view == null) {
            return false;
        }
        return isValidBillType(view.getEntityId());
    }

    /**
     * 验证视图是否为可用单据
     * @param entityId 单据标识
     * @return 有效单据，返回true
     */
    public static boolean isValidBillType(String entityId) {
        // Six host, list, portal and designer page ids are rejected; every other id passes,
        // including null, while the view overload rejects a null view.
        if(!"bos_list".equals(entityId)
                       && !"src_apphome".equals(entityId)
                       && !"wf_msg_center".equals(entityId)
                       && !"bos_devportal_bizpagelist".equals(entityId)
                       && !"ide_formdesigner".equals(entityId)
                       && !"bos_devportal_searchlist".equals(entityId)) {
            return true;
        }
        return false;
    }

    /**
     * 获取项目角色参与供应商
     * @param projectId 项目ID
     * @param number 角色编码
     * @return 供应商角色集合
     */
    public static Set<Long> getBiddersByRoleNumber(long projectId, String number) {
        // Collects bidder ids of the project's member clarification rows for the role number,
        // leaving out rows whose entry status is "E".
        QFilter qfilter = new QFilter("project", "=", projectId);
        qfilter.and("bizrole.number", "=", number);
        // Returns null, not an empty set, when no row matches.
        qfilter.and("entrystatus", "!=", "E");
        DynamicObjectCollection rows = QueryServiceHelper.query(
                "src_memberclarify", "bidder.id", qfilter.toArray());
        if(null == rows || rows.size() == 0) {
            return null;
        }
        return rows.stream().map(e -> e.getLong("bidder.id")).collect(Collectors.toSet());
    }

    /**
     * 构建字符串功能
     * @param args 字符数组
     * @return 拼接后的字符串
     */
    public static String buildString(Object... args) {
        // Concatenates the arguments and skips those StringUtils.isBlank reports blank; (12, "_",
        // null, "x") gives "12_x".
        StringBuilder sb = new StringBuilder();
        for(Object arg : args) {
            if(StringUtils.isBlank(arg)) {
                continue;
            }
            sb.append(arg);
        }
        return sb.toString();
    }

    /**
     * 审核流程流程节点
     * @param projectId
     * @param entityName
     * @return
     */
    public static OperationResult auditCurrentNode(long projectId, DynamicObject projectObj, String entityName) {
        //判断项目流程配置（支持自行配置流程）
        String nodeNumber = getNodeNoByEntityName(entityName);
        // Returns null, doing nothing, when the project's flow configuration has no node for this
        // entity.
        if(!PdsFlowConfigUtils.existsSpecificNode(projectObj, nodeNumber)) {
            return null;
        }

        OperationResult result = null;
        // Loads the record of entityName whose id equals projectId.
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(projectId, entityName);
        // Only a saved bill is submitted; a bill in any other status leaves the result null and is
        // not audited.
        if(BillStatusEnum.SAVE.getVal().equals(billObj.getString("billstatus"))) {
            result = doOperation(billObj, "submit");
        }

        // Audit runs only after a successful submit; a failed submit is logged and its result
        // returned.
        if(null != result && result.isSuccess()) {
            result = doOperation(billObj, "audit");
        } else if(null != result) {
            BizLog.log("###auditCurrentNode submit fail:" + result.getMessage() + ",validInfo:"
                            + result.getAllErrorOrValidateInfo());
        }
        return result;
    }

    /**
     * 反审核流程节点
     * @param projectId
     * @param entityName
     * @return
     */
    public static OperationResult unAuditCurrentNode(long projectId, DynamicObject projectObj, String entityName) {
        //判断项目流程配置（支持自行配置流程）
        String nodeNumber = getNodeNoByEntityName(entityName);
        // Same node check as auditCurrentNode; a missing node returns null.
        if(!PdsFlowConfigUtils.existsSpecificNode(projectObj, nodeNumber)) {
            return null;
        }

        OperationResult result = null;
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(projectId, entityName);
        // A submitted bill is unsubmitted and an audited one unaudited; any other status returns
        // null.
        if(BillStatusEnum.SUBMIT.getVal().equals(billObj.getString("billstatus"))) {
            result = doOperation(billObj, "unsubmit");
        } else if(BillStatusEnum.AUDIT.getVal().equals(billObj.getString("billstatus"))) {
            result = doOperation(billObj, "unaudit");
        }
        return result;
    }

    /**
     * 是否按标段
     * @param projectObj
     * @return
     */
    public static boolean isByPackage(DynamicObject projectObj) {
        // Managed by package only when managetype is "2"; a blank value defaults to "1" and a null
        // project gives false.
        if(null == projectObj) {
            return false;
        }
        String manageType = object2String(projectObj.get("managetype"), "1");
        return "2".equals(manageType);
    }


    /**
     * Builds the key from the object's own supplier and package fields.
     */
    public static String getSup_Pkg_Key(DynamicObject obj, boolean isByPackage) {
        return getSup_Pkg_Key(obj, isByPackage, 0, 0);
    }

    /**
     * 获取供应商或者供包key
     * @param obj
     * @param isByPackage
     * @return
     */
    public static String getSup_Pkg_Key(DynamicObject obj, boolean isByPackage, long supplierId, long packageId) {
        // Positive ids passed in override the object's fields; supplier 100 alone gives "100".
        supplierId = (supplierId >0)?supplierId : obj.getLong("supplier.id");

        StringBuilder sb = new StringBuilder(String.valueOf(supplierId));
        // By package, the package id is appended: supplier 100 and package 7 give "100_7".
        if(isByPackage) {
            packageId = (packageId > 0) ? packageId : obj.getLong("package.id");
            sb.append('_').append(String.valueOf(packageId));
        }
        return sb.toString();
    }

    /**
     * 随机获取唯一值
     * @param codeLength
     * @param existCodeSet
     * @return
     */
    public static String generateRandomCode(int codeLength, Set<String> existCodeSet) {
        // A length of 0 or less becomes 4; min is the smallest number with that many digits, 1000
        // for 4.
        codeLength = codeLength <= 0 ? 4 : codeLength;
        StringBuilder sb = new StringBuilder().append('1');
        for (int i = 0; i < codeLength -1; i++) {
            sb.append('0');
        }
        //计算codeLength位数的最小值与下一位数的最小值
        int min = Integer.parseInt(sb.toString());
        // max is ten times min, 10000 for 4; lengths of 10 or more overflow int and make parseInt
        // throw.
        int max = Integer.parseInt(sb.append('0').toString());
        String newCode;
        // Repeats until the code has exactly codeLength digits and is not already in existCodeSet;
        // the accepted code is added to that set.
        do {
            newCode = String.valueOf(RandomUtils.getRandomInt(max - min + min + 1, new SecureRandom()));
        } while (newCode.length() != codeLength || !existCodeSet.add(newCode));
        return newCode;
    }

    /**
     *根据字段映射拷贝字段值
     * @param sourceEntityId
     * @param sourceId
     * @param sourceMap
     * @param targetEntityId
     * @param targetId
     * @param targetMap
     */
    public static void copyDynamicObjectValueByFieldMap(String sourceEntityId, long sourceId, Map<String, DynamicObject> sourceMap,
                                                        String targetEntityId, long targetId, Map<String, DynamicObject> targetMap) {
        // Copies fields from one record to another using the audited field mapper for the two
        // entities; no mapper means nothing is copied.
        List<String> propertyMap = PdsCommonUtils.getPropertiesFromFieldMapper2(sourceEntityId, targetEntityId);
        if(null == propertyMap || propertyMap.size() == 0) {
            return;
        }
        // Loaded records are cached in the caller's maps under "id_entity" keys, so repeated calls
        // reuse and keep changing the same target object.
        String sourceKey = PdsCommonUtils.buildString(sourceId, "_", sourceEntityId);
        DynamicObject sourceObj = sourceMap.get(sourceKey);
        if(null == sourceObj) {
            sourceObj = BusinessDataServiceHelper.loadSingle(sourceId, sourceEntityId);
            sourceMap.put(sourceKey, sourceObj);
        }

        String targetKey = PdsCommonUtils.buildString(targetId, "_", targetEntityId);
        DynamicObject targetObj = targetMap.get(targetKey);
        if(null == targetObj) {
            targetObj = BusinessDataServiceHelper.loadSingle(targetId, targetEntityId);
            targetMap.put(targetKey, targetObj);
        }
        // Passes a seq of -1 so the target's row number stays as it is; the target is changed in
        // memory only, not saved.
        PdsCommonUtils.copyDynamicObjectValue2(sourceObj, targetObj, propertyMap, Collections.emptySet(), -1, null);
    }

    /**
     * 根据含税性质获取必输字段
     * @param taxType 含税性质
     * @param decisionTpe 定价类型
     * @param prefix 字段前缀
     * @param subfix 字段后缀
     * @return Map<String, String fieldid[字段ID], fieldname[字段名称]>
     */
    public static Map<String, String> getMustInputPriceOrAmountField(String taxType, String decisionTpe, String prefix, String subfix) {
        // Tax type "2" selects the untaxed price or amount fields and any other value the
        // tax-inclusive ones; decision type "1" picks price and anything else amount.
        Map<String, String> fieldMap = new HashMap<>(2);
        if("2".equals(taxType)) {
            if("1".equals(decisionTpe)) {
                fieldMap.put("fieldid", prefix + "price" + subfix);
                fieldMap.put("fieldname", ResManager.loadKDString("未税单价", "PdsCommonUtils_5", "scm-pds-common"));
            } else {
                fieldMap.put("fieldid", prefix + "amount" + subfix);
                fieldMap.put("fieldname", ResManager.loadKDString("未税金额", "PdsCommonUtils_6", "scm-pds-common"));
            }
        } else {
            if("1".equals(decisionTpe)) {
                fieldMap.put("fieldid", prefix + "taxprice" + subfix);
                fieldMap.put("fieldname", ResManager.loadKDString("含税单价", "PdsCommonUtils_7", "scm-pds-common"));
            } else {
                fieldMap.put("fieldid", prefix + "taxamount" + subfix);
                fieldMap.put("fieldname", ResManager.loadKDString("价税合计", "PdsCommonUtils_8", "scm-pds-common"));
            }
        }
        return fieldMap;
    }

    /**
     * 将非日期类型对象转换为日期类型
     * @param obj 对象
     * @return 日期
     */
    public static Date object2Date(Object obj) {
        // Returns the object only if it is already a Date; nothing is parsed.
        if(null == obj) {
            return null;
        }
    	if(obj instanceof Date) {
    		return (Date) obj;
        }
        return null;
    }

    /**
     * 对象转数据包
     * @param obj 对象
     * @return 数据包对象
     */
    public static DynamicObject object2DynamicObject(Object obj) {
        // Returns the object only if it is already a DynamicObject.
        if(null == obj) {
            return null;
        }
    	if(obj instanceof DynamicObject) {
    		return (DynamicObject) obj;
        }
        return null;
    }

    /**
     * 对象转数据包
     * @param obj 对象
     * @return 数据包对象
     */
    public static DynamicObjectCollection object2DynamicObjectCollection(Object obj) {
        if(null == obj) {
            return null;
        }
        if(obj instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) obj;
        } else if(obj instanceof DynamicObject[]) {
            // An array is wrapped in a new untyped collection holding the same row objects; other
            // types give null.
            DynamicObject[] objs = (DynamicObject[]) obj;
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for(DynamicObject row : objs) {
                rows.add(row);
            }
            return rows;
        }
        return null;
    }

    /**
     * 获取多选数据包的ID集合
     * @param rows 数据包对象
     * @return ID集合
     */
    public static Set<Long> getMultiBaseDataIdSet(DynamicObjectCollection rows) {
        // Reads ids through the multi-select base data field "fbasedataid.id"; empty input or any
        // failure gives null.
        if(null == rows || rows.size() == 0) {
            return null;
        }

        try{
            return rows.stream().map(e -> e.getLong("fbasedataid.id")).collect(Collectors.toSet());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * 获取基础资料名称
     * @param obj 基础资料数据包对象
     * @return 名称
     */
    public static String getBaseDataName(DynamicObject obj) {
        // Returns "" when the object is null or has no readable name.
        if(null == obj) {
            return "";
        }
        try{
            return obj.getString("name");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * 获取多选基础资料名称
     * @param rows 基础资料数据包集合
     * @return 名称集合的字符串形式
     */
    public static String getMultiBaseDataName(DynamicObjectCollection rows) {
        if(null == rows || rows.size() == 0) {
            return "";
        }

        try{
            // Names go into a set, so duplicates collapse and order is lost.
            Set<String> nameSet = rows.stream().map(e -> e.getString("fbasedataid.name")).collect(Collectors.toSet());
            if(null == nameSet || nameSet.size() <= 0) {
                return "";
            }
            // The set's toString form is returned, for example "[a, b]"; failures give "".
            return nameSet.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * 根据上下文，获取实体单据
     * @param context 上下文
     * @param billId 实体单据ID
     * @param entityName 实体名称
     * @return 实体单据
     */
    public static DynamicObject getBillObjFromContext(ExtPluginContext context,
                                                      long billId, String entityName) {
        // The context keeps one loaded bill, marked by context_billid.
        DynamicObject billObj = null;
        // Once the marker is present, the context's bill is returned and the billId argument is
        // ignored.
        if(null != context.getParamMap().get("context_billid")) {
            billObj = context.getBillObj();
        } else {
            billObj = BusinessDataServiceHelper.loadSingle(billId, entityName);
            context.setBillObj(billObj);
            context.getParamMap().put("context_billid", billId);
        }
        return billObj;
    }

    /**
     * 获取当前操作员对应的业务伙伴，并查询所属供应商
     * @return 业务伙伴ID集合
     */
    public static List<Long> getSupplierByUserOfBizPartner() {
        // Any failure in the partner lookup gives an empty list instead of an exception.
        List<Long> supplierIds = null;
        try{
            supplierIds = BizPartnerUtil.getSupplierByUserOfBizPartner();
        } catch (Exception e) {
            supplierIds = Collections.emptyList();
        }
        return supplierIds;
    }

    /**
     * 更新流程配置对应的参数
     * @param flowId 流程配置ID
     * @param paramId 参数ID
     * @param value 值
     */
    public static void updateFlowParam(long flowId, long paramId, Object value) {
        // Loads the flow configuration and updates the first parameter row whose parameter id
        // matches.
        DynamicObject flowObj = BusinessDataServiceHelper.loadSingle(flowId, "pds_flowconfig");
        DynamicObjectCollection rows = flowObj.getDynamicObjectCollection("entryentity_para");
        boolean isChanged = false;
        for(DynamicObject row : rows) {
            if(paramId == row.getLong("parameter.id")) {
                row.set("paramvalue", value);
                isChanged = true;
                break;
            }
        }
        // When no row matched, a new row for the parameter is added.
        if(!isChanged) {
            DynamicObject row = rows.addNew();
            row.set("parameter", paramId);
            row.set("paramvalue", value);
        }
        saveDynamicObjects(flowObj);
        // After saving, the cached flow configuration entries are evicted so later reads see the
        // new value.
        removeFolwInstance(flowObj);
    }

    /**
     * 更新流程配置对应的参数
     * @param flowNumber 流程配置编号
     * @param paramNumber 参数编号
     * @param value 值
     */
    public static void updateFlowParam(String flowNumber, String paramNumber, Object value) {
        // Numbers that match no record resolve to id 0.
        long flowId = PdsCommonUtils.getBasedataIdByNumber("pds_flowconfig", flowNumber);
        long paramId = PdsCommonUtils.getBasedataIdByNumber("pds_extdata", paramNumber);
        updateFlowParam(flowId, paramId, value);
    }

    /**
     * 移除流程配置实例
     * @param flowObj 流程配置包
     */
    public static void removeFolwInstance(DynamicObject flowObj) {
        // Evicts both "|" and "_" key forms, each by id and by number, so every cached copy of the
        // configuration is dropped.
        String id = flowObj.getString("id");
        String number = flowObj.getString("number");
        PdsObjectPools.removeInstance("pds_flowconfig" + "|" + id);
        PdsObjectPools.removeInstance("pds_flowconfig" + "|" + number);
        PdsObjectPools.removeInstance("pds_flowconfig" + "_" + id);
        PdsObjectPools.removeInstance("pds_flowconfig" + "_" + number);
    }

    /**
     * 根据源单据删除数据
     * @param entityName 操作实体
     * @param projectField 源单据字段
     * @param projectId 源单据ID
     * @param projectNo 源单据编号
     */
    public static void deleteDataByProject(String entityName, String projectField, long projectId, String projectNo) {
        // A positive id filters on the project field directly; otherwise the project's billno is
        // matched through the field path.
        QFilter delFilter = null;
        if(projectId > 0) {
            delFilter = new QFilter(projectField, "=", projectId);
        } else {
            delFilter = new QFilter(projectField + '.' + "billno", "=", projectNo);
        }
        DeleteServiceHelper.delete(entityName, delFilter.toArray());
    }

    /**
     * 根据过滤器，修改基础信息的字段值
     * @param entityName    实体
     * @param qfilter 过滤器
     * @param paramMap key:字段，value:值
     */
    public static void updateObjectValue(String entityName, QFilter qfilter, Map<String, Object> paramMap) {
        // The keys become a field list: {a, b} prints "[a, b]" and becomes "a, b" once the
        // brackets are removed.
        String selectFields = paramMap.keySet().toString().replace("[", "").replace("]", "");
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName, selectFields, qfilter.toArray());
        if(rows == null || rows.length == 0) {
            return;
        }
        for(DynamicObject row : rows) {
            for(Map.Entry<String, Object> entry : paramMap.entrySet()) {
                row.set(entry.getKey(), entry.getValue());
            }
        }
        // Only the listed fields are loaded, changed on every matching record and saved in one
        // call.
        saveDynamicObjects(rows);
    }

    /**
     * 执行操作
     * @param entityName 实体名称
     * @param billIds 单据ID
     * @param operationKey 操作Key
     * @param option 操作参数
     */
    public static OperationResult doOperation(String entityName, Long[] billIds, String operationKey, OperateOption option) {
        // Batch executor; null or empty ids give null.
        if(null == billIds || billIds.length == 0) {
            return null;
        }

        OperationResult result = null;
        if(null == option) {
            option = OperateOption.create();
        }

        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ishasright", String.valueOf(true));
        // Workflow is always off here, unlike the single-bill version.
        option.setVariableValue("WF", String.valueOf(false));
        // On an exception the error is logged and null is returned, not a failed result.
        try{
            result = OperationServiceHelper.executeOperate(
                    operationKey, entityName, billIds, option);
        } catch (Exception e) {
            String message = "executeOperate failed, operationKey=" + operationKey
                            + ", entityName=" + entityName;
            log.error(message, e);
        }
        return result;
    }

    /**
     * 判断集合1是否包含集合2所有元素
     * @param idSet1 集合1
     * @param idSet2 集合2
     * @return
     */
    public static boolean isContainsAll(Set<Long> idSet1, Set<Long> idSet2) {
        // An empty or null set on either side gives false, so an empty idSet2 does not count as
        // contained.
        if(null == idSet1 || idSet1.size() == 0
                || null == idSet2 || idSet2.size() == 0) {
            return false;
        }
        return idSet1.containsAll(idSet2);
    }

    /**
     * 判断字段1的基础资料集合是否包含字段2的所有元素
     * @param obj 数据包
     * @param fieldName1 集合1字段
     * @param fieldName2 集合2字段
     * @return
     */
    public static boolean isContainsAll(DynamicObject obj, String fieldName1, String fieldName2) {
        // Both field names must exist on the object's type, otherwise the result is false without
        // reading values.
        if(!obj.getDynamicObjectType().getProperties().containsKey(fieldName1)
                || !obj.getDynamicObjectType().getProperties().containsKey(fieldName2)) {
            return false;
        }

        return isContainsAll(MultiBasedataUtils.getBasedataIdSet(obj, fieldName1),
                MultiBasedataUtils.getBasedataIdSet(obj, fieldName2));
    }

    /**
     * 将上下文对象转换为扩展过滤上下文
     * @param contextObj
     * @return
     */
    public static ExtFilterContext convertExtFilterContext(Object contextObj) {
        // An ExtFilterContext passes through unchanged; other non-plugin objects yield a new empty
        // context.
        if(contextObj instanceof ExtFilterContext) {
            return (ExtFilterContext)contextObj;
        }
        ExtFilterContext fliterContext = new ExtFilterContext();
        // Project and bill each fall back to the other when missing, and parameters are copied
        // through convertParamMap.
        if(contextObj instanceof ExtPluginContext) {
            ExtPluginContext extContext = (ExtPluginContext) contextObj;
            fliterContext.setProjectObj(null == extContext.getProjectObj()
                    ? extContext.getBillObj() : extContext.getProjectObj());
            fliterContext.setBillObj(null == extContext.getBillObj()
                    ? extContext.getProjectObj()
                            : extContext.getBillObj());
            fliterContext.setParamMap(convertParamMap(extContext));
        }
        return fliterContext;
    }

    public static void setTableValueSetterValue(TableValueSetter ts, DynamicObject sourceObj,
                                         List<String> properties, int index) {
        // Properties missing from the source type are skipped.
        for(String pro : properties) {
            //跳过实体中不存在的属性
            if(null == sourceObj.getDynamicObjectType().getProperty(pro)) {
                continue;
            }
            // References are written as their id and collections as deep clones.
            if(sourceObj.get(pro) instanceof DynamicObject) {
                ts.set(pro, sourceObj.getLong(pro + '.' + "id"), index);
            } else if(sourceObj.get(pro) instanceof DynamicObjectCollection) {
                ts.set(pro, cloneCols(sourceObj, pro), index);
            } else {
                ts.set(pro, sourceObj.get(pro), index);
            }
        }
        // The row id is always set to the source's primary key, after the listed properties.
        ts.set("id", sourceObj.getPkValue(), index);
    }

    /**
     * 获取子实体选中行数据
     * @param view 视图
     * @param entityName 子实体名称
     * @return
     */
    public static DynamicObject getEntryEntitySelectRow(IFormView view, String entityName) {
        // Returns the selected entry row, or the row at the index getEntryEntitySelectIndex
        // chooses.
        int index = getEntryEntitySelectIndex(view, entityName);
        if(index < 0) {
            return null;
        } else {
            return view.getModel().getEntryRowEntity(entityName, index);
        }
    }

    /**
     * 获取子实体选中行
     * @param view 视图
     * @param entityName 子实体名称
     * @return 子实体选中行
     */
    public static int getEntryEntitySelectIndex(IFormView view, String entityName) {
        // With no selection the index is 0, so the first row is used; otherwise the first selected
        // index.
        EntryGrid entryGrid = (EntryGrid)view.getControl(entityName);
        int[] indexs = entryGrid.getSelectRows();
        if(indexs.length == 0) {
            return 0;
        }
        return indexs[0];
    }

    /**
     * 向Map<T, Set<T1>>型中放值
     * @param valueMap Map类型
     * @param key 键
     * @param values value值集合化
     * @return
     */
    public static <K, T> void putMap_SetValue(Map<K, Set<T>> valueMap, K key, Set<T> values) {
        // Gets or creates the set for the key, adds all values and puts the set back.
        Set<T> valueSet = null == valueMap.get(key) ? new HashSet<>() : valueMap.get(key);
        valueSet.addAll(values);
        valueMap.put(key, valueSet);
    }

    /**
     * 向Map<T, Set<T1> 对象型中放值
     * @param valueMap Map类型
     * @param key 键
     * @param values 单个值集合化
     * @return
     */
    public static <K, T> void putMap_SetValue(Map<K, Set<T>> valueMap, K key, T value) {
        // Single-value version: gets or creates the set and adds one value.
        Set<T> valueSet = null == valueMap.get(key) ? new HashSet<>() : valueMap.get(key);
        valueSet.add(value);
        valueMap.put(key, valueSet);
    }

    /**
     * 向List<T, List<T1>>型中放值
     * @param valueMap List类型
     * @param key 键
     * @param values value值集合化
     * @return
     */
    public static <K, T> void putMap_ListValue(Map<K, List<T>> valueMap, K key, List<T> values) {
        // Gets or creates the list for the key and appends all values, so duplicates are kept.
        List<T> valueSet = null == valueMap.get(key) ? new ArrayList<>() : valueMap.get(key);
        valueSet.addAll(values);
        valueMap.put(key, valueSet);
    }

    /**
     * 向List<T, List<T1> 对象型中放值
     * @param valueMap List类型
     * @param key 键
     * @param values 单个值集合化
     * @return
     */
    public static <K, T> void putMap_ListValue(Map<K, List<T>> valueMap, K key, T value) {
        // Single-value version used by copyDynamicObjectValue2 and getPropertiesMapFromFieldMapper
        // to group fields by entry.
        List<T> valueSet = null == valueMap.get(key) ? new ArrayList<>() : valueMap.get(key);
        valueSet.add(value);
        valueMap.put(key, valueSet);
    }

    /**
     * 组建Set型
     * @param valueSet Set类型
     * @return
     */
    public static <T> Set<T> buildSet(Set<T> valueSet) {
        // Returns a new mutable copy of the set.
        Set<T> newValueSet = new HashSet<>();
        newValueSet.addAll(valueSet);
        return newValueSet;
    }

    /**
     * 组建List型
     * @param valueList List类型
     * @return
     */
    public static <T> List<T> buildList(List<T> valueList) {
        // Returns a new mutable copy of the list.
        List<T> newValueList = new ArrayList<>();
        newValueList.addAll(valueList);
        return newValueList;
    }

    /**
     * 组建List<Long>型
     * @param values
     * @return
     */
    public static List<Long> buildList(Long... values) {
        // Keeps nulls and order as given.
        List<Long> list = new ArrayList<>(values.length);
        for(Long value : values) {
            list.add(value);
        }
        return list;
    }

    /**
     * 判断是否能开tnd视图，包含前端应用判断
     * @param appId 视图appId
     * @param userType 用户类型
     * @param isPurAgent 是否采购代理
     * @return
     */
    public static boolean isTnd(String appId, String userType, boolean isPurAgent) {
        // True when the app id is "tnd" or "sw", isSupUser accepts the user type, or the caller is
        // a purchasing agent.
        Set<String> appIdSet = new HashSet<>(4);
        appIdSet.add("tnd");
        appIdSet.add("sw");
        // isSupUser is only called when the app id is not in the set, so a null user type matters
        // only then.
        if(!appIdSet.contains(appId) && !isSupUser(userType) && !isPurAgent) {
            return false;
        }
        return true;
    }

    /**
     * 判断是否能开tnd视图，包含前端应用判断
     * @param appId 视图appId
     * @param userType 用户类型
     * @return
     */
    public static boolean isTnd(String appId, String userType) {
        // Same check with the purchasing agent flag off.
        return isTnd(appId, userType, false);
    }

    /**
     * 判断是否能开tnd视图，包含前端应用判断
     * @param view 视图
     * @return
     */
    public static boolean isTnd(IFormView view, boolean isPurAgent) {
        // Uses the view's app id and the request's user type.
        return isTnd(view.getFormShowParameter().getAppId(), RequestContext.get().getUserType(), isPurAgent);
    }

    /**
     * 字段值拷贝
     * @param sourctObj
     * @param sourceField
     * @param targetObj
     * @param targetField
     */
    public static void copyObjectValue(DynamicObject sourctObj, String sourceField, DynamicObject targetObj, String targetField) {
        // Copies one field; unlike copyDynamicObjectValue, references are copied as objects, not
        // primary keys.
        targetObj.set(targetField, getSourceObjectValue(sourctObj, sourceField));
    }

    /**
     * 字段值拷贝
     * @param sourctObj
     * @param sourceField
     * @param targetModel
     * @param targetField
     */
    public static void copyModelValue(DynamicObject sourctObj, String sourceField, IDataModel targetModel, String targetField) {
        // Sets the model header field to the source value from getSourceObjectValue.
        targetModel.setValue(targetField, getSourceObjectValue(sourctObj, sourceField));
    }

    /**
     * 字段值拷贝
     * @param sourctObj
     * @param sourceField
     * @param targetModel
     * @param targetField
     */
    public static void copyModelValue(DynamicObject sourctObj, String sourceField, IDataModel targetModel, String targetField, int rowIndex) {
        targetModel.setValue(targetField, getSourceObjectValue(sourctObj, sourceField), rowIndex);
    }

    /**
     * 获取源对象属性值
     * @param sourctObj
     * @param sourceField
     * @return
     */
    public static Object getSourceObjectValue(DynamicObject sourctObj, String sourceField) {
        //设置转换后的分录值
        Object objValue = sourctObj.get(sourceField);
        // References are returned as objects, collections are deep-cloned and other values are
        // returned as they are.
        if(objValue instanceof DynamicObject) {
            return  (DynamicObject)objValue;
        } else if(objValue instanceof DynamicObjectCollection) {
            return  cloneCols(sourctObj, sourceField);
        } else {
            return objValue;
        }
    }

    /**
     * 根据后缀截取前面部分内容
     * @param fieldName
     * @param subfix
     * @return
     */
    public static String getFieldNameBySubfix(String fieldName, String subfix) {
        // Blank input or suffix returns fieldName unchanged.
        if(StringUtils.isBlank(fieldName) || StringUtils.isBlank(subfix)){
            return fieldName;
        }
        // Cuts at the last occurrence: "price_old" with "_old" gives "price"; if the suffix is
        // absent or at position 0 the whole name is kept.
        int length = fieldName.lastIndexOf(subfix);
        return fieldName.substring(0, length <= 0 ? fieldName.length() : length);
    }

    /**
     * 判断是否选中行
     *
     * @param view
     * @param entryEntity
     */
    public static boolean isSelectEntry(IFormView view, String entryEntity) {
        // Shows a tip and returns false when no entry row is selected.
        EntryGrid entryGrid = (EntryGrid) view.getControl(entryEntity);
        int[] rowIndexs = entryGrid.getSelectRows();
        if (rowIndexs.length <= 0) {
            view.showTipNotification(ResManager.loadKDString("请选择待处理的分录。", "PdsCommonUtils_9", "scm-pds-common"));
            return false;
        }
        return true;
    }

    /**
     * 根据字段，从数据包获取值
     * @param fieldName
     * @return
     */
    public static Object getValueFromObj(DynamicObject obj, String fieldName) {
        // Returns null when obj is null, its entity is one isValidBillType rejects, or the field
        // is not on its type.
        if(null != obj && isValidBillType(obj.getDataEntityType().getName())) {//判断自己单据是否有值
            if(null == obj.getDataEntityType().getProperties().get(fieldName)) {
                return null;
            }
            return obj.get(fieldName);
        }
        return null;
    }

    /**
     * 根据源单据和目标单据获取字段映射属性
     * @param number 字段映射号
     * @param sourceEntity 源单据
     * @param targetEneity 目标单据
     * @param scene 应用场景
     * @return 分组属性集合
     */
    public static Map<String, List<String>> getPropertiesMapFromFieldMapper(String number, String sourceEntity, String targetEneity, String scene) {
        // Groups mapped source fields: "a" goes under "head" and "entry.b" under "entry" as "b";
        // only the first two parts of a path are used.
        Map<String, List<String>> propertyMap = new HashMap<>(2);
        List<String> properties = getPropertiesFromFieldMapper(number, sourceEntity, targetEneity, scene);
        if(null == properties || properties.size() == 0) {
            return propertyMap;
        }
        for(String property : properties) {
            String[] fields = property.split("\\.");
            if(fields.length == 1) {//单据头属性
                putMap_ListValue(propertyMap, "head", fields[0]);
            } else {
                putMap_ListValue(propertyMap, fields[0], fields[1]);
            }
        }

        return propertyMap;
    }

    /**
     * 累加制定字段的值
     * @param valueMap 单据对象
     * @param mapKey 单据对象
     * @param fieldKey 单据对象
     * @param row 单据对象
     */
    public static void addMapValue(Map<String, BigDecimal> valueMap, String mapKey, String fieldKey, DynamicObject row) {
        // The first value for a key is stored as-is and later ones are added to it.
        valueMap.put(mapKey, null == valueMap.get(mapKey) ? row.getBigDecimal(fieldKey) : valueMap.get(mapKey).add(row.getBigDecimal(fieldKey)));
    }

    /**
     * 获取字段映射【生效】的业务组件
     * @param sourceBill 源单据
     * @param compKeys 业务组件
     * @return 已开启映射的业务组件
     */
    public static Set<String> getFieldMapperCompKeys(String sourceBill, List<String> compKeys) {
        // Returns the component numbers that have an audited, enabled mapper with at least one
        // enabled row from this source bill.
        QFilter qfilter = new QFilter("sourcebill", "=", sourceBill);
        qfilter.and("targetbill", "in", compKeys);
        qfilter.and("status", "=", BillStatusEnum.AUDIT.getVal());
        qfilter.and("enable", "=", "1");
        qfilter.and("entryentity.entryenable", "=", "1");
        DynamicObjectCollection rows = QueryServiceHelper.query("pds_fieldmapper", "targetbill.number", qfilter.toArray());
        if(rows.size() == 0) {
            return Collections.emptySet();
        }
        return rows.stream().map(e -> e.getString("targetbill.number")).collect(Collectors.toSet());
    }

    /**
     * 根据参数值获取其名称
     * @param value 参数值
     * @return 名称
     */
    public static String getResultNameByValue(String value) {
        // Queries the extension data records in group "C0223" and finds the one whose paramvalue
        // equals the value.
        QFilter qfilters = new QFilter("group.number", "=", "C0223");
        DynamicObjectCollection rows = QueryServiceHelper.query("pds_extdata", "number,name,remark,paramvalue", qfilters.toArray());
        // When several records share a paramvalue, the first one in the query result is kept.
        Map<String, DynamicObject> dataMap = rows.stream()
                .collect(Collectors.groupingBy(
                        e -> e.getString("paramvalue"), Collectors.collectingAndThen(Collectors.toList(), e -> e.get(0))));

        DynamicObject dataObj = dataMap.get(value);
        if(null != dataObj) {
            return dataObj.getString("name");
        }
        return "";
    }

    /**
     * 优先从父视图获取字段值，否则从当前视图获取
     * @param view 视图
     * @param fieldName 字段名称
     * @return 字段值
     */
	public static Object getValueFromParent(IFormView view, String fieldName) {
        // Uses the parent bill's value when the parent is a valid bill, has the field and its text
        // is not blank.
        IFormView parentView = view.getParentView();
        if(null != parentView && isValidBillType(parentView)) {
            DynamicObject parentObj = parentView.getModel().getDataEntity();
            if(null != parentObj.getDataEntityType().getProperties().get(fieldName)
                            && StringUtils.isNotBlank(parentObj.getString(fieldName))) {
                return parentObj.get(fieldName);
            }
        }

        // Otherwise the current view's field is returned when it exists, else null.
        DynamicObject currentObj = view.getModel().getDataEntity();
        if(null != currentObj.getDataEntityType().getProperties().get(fieldName)) {
            return currentObj.get(fieldName);
        }
        return null;
    }

    /**
     * Checks the current request's user type.
     */
    public static boolean isSupUser() {
        return isSupUser(RequestContext.get().getUserType());
    }

    /**
     * 判断是否供应商用户
     * @return 是/否
     */
    public static boolean isSupUser(String userType) {
        // True when any comma-separated part of the user type is exactly "3"; a null user type
        // throws.
        boolean isSupplerUser = false;

        String[] userTypes = userType.split("\\,");
        for(String type : userTypes) {
            if("3".equals(type)) {
                isSupplerUser = true;
                break;
            }
        }

        return isSupplerUser;
    }

    /**
     * Checks the current request's user type.
     */
    public static boolean isCompanyUser() {
        return isCompanyUser(RequestContext.get().getUserType());
    }

    /**
     * 判断是否企业用户
     * @return 是/否
     */
    public static boolean isCompanyUser(String userType) {
        // True when any comma-separated part is exactly "1".
        boolean isCompanyUser = false;

        String[] userTypes = userType.split("\\,");
        for(String type : userTypes) {
            if("1".equals(type)) {
                isCompanyUser = true;
                break;
            }
        }

        return isCompanyUser;

    }

    /**
     * 按字节大小截取字符串
     *
     * @param str
     * @param byteLength
     * @return
     */
    public static String getSubString(String str, int byteLength) {
        // Cuts to at most byteLength UTF-8 bytes without splitting a character; null, empty or a
        // non-positive length give "".
        final String charsetName = "UTF-8";

        if(str == null || str.isEmpty()){
            return "";
        }

        if (byteLength <=0){
            return "";
        }

        try {
            // Text already within the limit is returned unchanged.
            byte[] bytes = str.getBytes(charsetName);
            if (byteLength >= bytes.length){
                return str;
            }

            int len = byteLength;
            // Shortens one byte at a time until the decoded text re-encodes within the limit: "中文"
            // is 6 bytes, and a limit of 4 ends at 3 bytes, giving "中".
            while (len > 0) {
                String temp = new String(bytes,0,len,charsetName);
                byte[] tempBytes = temp.getBytes(charsetName);
                if (tempBytes.length <= byteLength) {
                    return temp;
                }
                len --;
            }
            return "";
        } catch (Exception e) {
            throw new RuntimeException(ResManager.loadKDString("字符串截取异常", "PdsCommonUtils_11", "scm-pds-common"), e);
        }
    }

    /**
     * 设置标签值
     * @param view 视图
     * @param controlName 控件名称
     * @param textValue 标签值
     */
	public static void setLabelText(IFormView view, String controlName, String textValue) {
        // A null text is shown as "null" because of String.valueOf; the label control must exist.
        Label controlLab = (Label)view.getControl(controlName);
        controlLab.setText(String.valueOf(textValue));
    }

    /**
     * 获取反操作的操作Key
     * @param operateKey
     * @return
     */
	public static String getReverseOpKey(String operateKey) {
        // unsubmit maps to submit and unaudit to audit; any other key gives null.
        return "unsubmit".equals(operateKey) ? "submit" :
                        "unaudit".equals(operateKey) ? "audit" : null;
    }

    /**
     * 是否存在有效数据
     * @param entityName 单据实体
     * @param billId 数据业务主键
     * @return true/false
     */
	public static boolean isExistEnabledData(String entityName, long billId) {
        // True when a record with this id exists and is enabled.
        QFilter qfilters = new QFilter("id", "=", billId).and("enable", "=", "1");
        return QueryServiceHelper.exists(entityName, qfilters.toArray());
    }

    /**
     * 获取数据包主键值
     * @param obj 数据包
     * @return 主键值
     */
	public static long getPkValue(DynamicObject obj) {
		// Returns 0 for null; otherwise the primary key, which must be a Long for the cast to
		// succeed.
		if(obj == null) {
			return 0;
		}
		Object value = obj.getPkValue();
		// With no primary key, the id property is read if the type has one, else 0.
		return null != value ? (long)value :
				(null != obj.getDataEntityType().getProperties().get("id") ?
						obj.getLong("id") : 0);
	}

	/**
	 * 获取关联(可能为空)的基础资料ID
	 * @param obj 数据包
	 * @param baseDataField 字段
	 * @return 基础资料值
	 */
	public static long getBaseDataId(DynamicObject obj, String baseDataField) {
		// Tries "field.id", then "field_id", then the field itself, moving on only while the id
		// read so far is 0.
		long id = obj.getLong(baseDataField + '.' + "id");
		if(id == 0) {
			id = obj.getLong(baseDataField + '_' + "id");
		}

		if(id == 0) {
			id = obj.getLong(baseDataField);
		}
		return id;
	}
}
