package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

/**
 * Template单据中组件各种处理通用方法
 */
@SdkPublic
public class ComponentUtils {

    // ====================================extend templateUtil ==========

    /**
     * 创建组件数据
     *
     * @param parentKey 父单据Key
     * @param pkValue 父单据ID
     * @param compKey 父单据中显示的组件key
     * @return DynamicObject 对应的组件单据对象
     */
    public static DynamicObject createCompData(String parentKey, long pkValue, String compKey) {
        return TemplateUtil.createCompData(parentKey, pkValue, compKey);
    }

    /**
     * 获取组件数据，不存在时创建
     *
     * @param pkValue 父单据ID
     * @param parentKey 父单据Key
     * @param compKey 父单据中显示的组件key
     * @return DynamicObject 对应的组件单据对象
     */
    public static DynamicObject getOrCreateCompData(String parentKey, long pkValue, String compKey) {
        // Looks up the stored component first, so a new one is created only when none exists for
        // this parent and key.
        DynamicObject compObj = TemplateUtil.getComponentData(pkValue, parentKey, compKey);
        
        if (null == compObj) {
            compObj = TemplateUtil.createCompData(parentKey, pkValue, compKey);
        }
        return compObj;
    }

    public static QFilter getComponentQfilter(String pkValue, String compKey) {
        return TemplateUtil.getComponentQfilter(pkValue, compKey);
    }
    
    public static QFilter getComponentQfilter(Object pkValue, String parentKey, String compKey) {
        return TemplateUtil.getComponentQfilter(pkValue, parentKey, compKey);
    }
    
    /**
     * 根据 组件关系表 中父单据ID，父单据formID， 组件关系表组件 的Key ，构建查询组件对应单据的过滤条件
     *  
     * @param pkValue 父单据的ID
     * @param parentKeys 父单据的标识集合
     * @param compKey 父单据中组件Key
     * @return 查询组件单据的过滤条件
     */
    public static QFilter getComponentQfilter(Object pkValue, Set<String> parentKeys, String compKey) {
        return TemplateUtil.getComponentQfilter(pkValue, parentKeys, compKey);
    }

    public static DynamicObject getCompDataFromDB(String pkValue, String compKey) {
        return TemplateUtil.getComponentData(pkValue, compKey);
    }

    /**
     * The parent must already have a primary key; its string form is used for the lookup.
     */
    public static DynamicObject getCompDataFromDB(DynamicObject parentObj, String compKey) {
        return TemplateUtil.getComponentData(parentObj.getPkValue().toString(), compKey);
    }
    
    public static DynamicObject getCompDataFromDB(Object pkValue, String parentKey, String compKey) {
        return TemplateUtil.getComponentData(pkValue, parentKey, compKey);
    }
    
    /***
     * 只有父亲单据有多个组件时，获取唯一一个指定的组件数据
     */
    public static DynamicObject getCompDataFromDB(Object pkValue, Set<String> parentKeys, String compKey) {
        return TemplateUtil.getComponentData(pkValue, parentKeys, compKey);
    }

    // ======================对外提供方法====================

    /**
     * 传入组件的formView对象
     * 
     * 通过组件formview 那弹出父单据的Model对象
     *
     * @param compView 组件的formView
     * @param compKey 组件的标识
     * @return IFormView 组件对应的formView
     */
    public static IFormView getCompViewByCompView(IFormView compView, String compKey) {
        if (null == compView || StringUtils.isBlank(compKey)) {
            return null;
        }
        IFormView parentView = compView.getParentView();
        return getCompViewByParentView(parentView, compKey);
    }

    /**
     * 传入组件的formView对象
     * 
     * 通过组件formview 那弹出父单据的Model对象
     *
     * @param compView 组件的formView
     * @param compKey 组件的标识
     * @return IDataModel 组件对应的Model
     */
    public static IDataModel getCompModelByCompView(IFormView compView, String compKey) {
        if (null == compView || StringUtils.isBlank(compKey)) {
            return null;
        }
        IFormView parentView = compView.getParentView();
        return getCompModelByParentView(parentView, compKey);
    }

    /**
     * 根据传入的组件formview对象以及标识 获取相应的单据数据包
     * 
     * 这里通过管理formview来获取model 这个关联formview是看表单的的拉数据包关联的
     * 
     * this.getView(compId).currentForm解析出来的 这里是通过组件formview 那弹出父单据的Model对象
     *
     * @param compView 组件的formView
     * @param compKey 组件的标识
     * @return DynamicObject 组件对应的Model对象的单据数据包
     */
    public static DynamicObject getCompDataByCompView(IFormView compView, String compKey) {
        if (null == compView || StringUtils.isBlank(compKey)) {
            return null;
        }
        IFormView parentView = compView.getParentView();
        return getCompDataByParentView(parentView, compKey);
    }

    /**
     * 根据传入的父管理formview对象获取组件formview对象
     * <p>
     * this.getView(compId).currentForm解析出来的
     *
     * @param parentView 父单据的formView
     * @param compKey 组件的标识
     * @return IFormView 组件的formView
     */
    public static IFormView getCompViewByParentView(IFormView parentView, String compKey) {
        // Components exist only on valid model bill types, so other views return null even if the
        // page cache has the key.
        if (null == parentView || StringUtils.isBlank(compKey) || !PdsCommonUtils.isValidBillType(parentView)) {
            return null;
        }
        return getCompViewFromPageCache(parentView, compKey);
    }

    /**
     * 根据传入的父管理formview对象获取组件formview 对应的Model
     * <p>
     * this.getView(compId).getModel()解析出来的 这里获取的是通过页面缓存pagecache根据组件标识key查找view对象再找到的视图
     *
     * @param parentView 父单据的formView
     * @param compKey 组件的标识
     * @return IDataModel 组件的model
     */
    public static IDataModel getCompModelByParentView(IFormView parentView, String compKey) {
        // 需要过滤下，只有模型的单据类型 才会有组件
        if (null == parentView || StringUtils.isBlank(compKey) || !PdsCommonUtils.isValidBillType(parentView)) {
            return null;
        }
        return getCompModelFromPageCache(parentView, compKey);
    }

    /**
     * 根据传入的父单据视图获取组件Model对应的Dataentity数据包
     * <p>
     * this.getView(compId).getModel().getDataEntity(true)解析出来的
     *
     * @param parentView 父单据的formView
     * @param compKey 组件的标识
     * @return DynamicObject 组件model对应的单据数据包
     */
    public static DynamicObject getCompDataByParentView(IFormView parentView, String compKey) {
        // 需要过滤下，只有模型的单据类型 才会有组件
        if (null == parentView || StringUtils.isBlank(compKey) || !PdsCommonUtils.isValidBillType(parentView)) {
            return null;
        }
        return getCompDataFromPageCache(parentView, compKey);
    }

    /**
     * 根据传入的单据视图，以及组件标识，获取组件
     * <p>
     * this.getView(compId).currentForm 解析出来的
     *
     * @param parentView 父单据的formView
     * @param compKey 组件的标识
     * @return IFormView 组件的formView
     */
    public static IFormView getCompViewFromPageCache(IFormView parentView, String compKey) {
        if (null == parentView || StringUtils.isBlank(compKey)) {
            return null;
        }
        // The page cache maps a component key to the page id of its embedded view. No entry means
        // the component was never opened on this page.
        String compPageId = parentView.getPageCache().get(compKey);
        if (null == compPageId) {
            return null;
        }

        IFormView compView = parentView.getView(compPageId);
        if (null == compView) {
            return null;
        }
        IDataModel compModel = compView.getModel();

        // A view is returned only when its model can produce a data entity. Any exception while
        // reading it is treated the same as a missing component.
        try {
            if (null != compModel.getDataEntity(true)) {
                return compView;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 从视图缓存中获取组件对应的模型数据，
     * <p>
     * this.getView(compId).getModel() 解析出来的
     * 
     * @param parentView 父单据的视图对象
     * @param compKey 父单据上组件Key
     * @return IDataModel 组件单据对应的Model
     */
    public static IDataModel getCompModelFromPageCache(IFormView parentView, String compKey) {
        IFormView compView = getCompViewFromPageCache(parentView, compKey);
        if (null == compView) {
            return null;
        } else {
            return compView.getModel();
        }
    }
    
    /**
     * 从视图缓存中获取组件对应的单据数据包
     * <p>
     * this.getView(compId).getModel().getDataEntity(true) 解析出来的
     * 
     * @param parentView 父单据的视图对象
     * @param compKey 父单据上组件Key
     * @return DynamicObject 组件单据对应的单据数据包
     */
    public static DynamicObject getCompDataFromPageCache(IFormView parentView, String compKey) {
        IDataModel compModel = getCompModelFromPageCache(parentView, compKey);
        if (null == compModel) {
            return null;
        } else {
            return compModel.getDataEntity(true);
        }
    }

    /**
     * 获取当前模板的组件key集合
     * 
     * @return List<String>
     */
    public static List<String> getCurrentCompKeyListByTplEntry(DynamicObject parentObj, boolean isAttach) {
        return TemplateUtil.getCompKeyListByTplEntry(parentObj, isAttach);
    }

    /**
     * 获取完整模板的行项目组件key
     * 
     * @return List<String>
     */
    public static List<String> getTemplateCompKeyListByTplEntry(DynamicObject parentObj, DynamicObject template,
            boolean isAttach) {
        return TemplateUtil.getCompKeyListByTplEntry(parentObj, template, isAttach);
    }

    /**
     * 获取模板定义的所有组件key集合（去重）
     * 
     * @return List<String>
     */
    public static List<String> getAllCompKeyListByTplEntry(DynamicObject parentObj) {
        // Template entries can repeat a key; distinct keeps the first occurrence and its order.
        return TemplateUtil.getAllCompKeyListByTplEntry(parentObj).stream().distinct().collect(Collectors.toList());
    }

    /**
     * 根据模板获取组件标识key
     * 
     * @param templateObj 模板对象
     * @return 组件标识key
     */
    public static List<String> getCompKeyListByTemplate(DynamicObject templateObj) {
        return TemplateUtil.getCompKeyListByTemplate(templateObj);
    }
    
    /**
     * 根据父模板主数据，获取配置的所有组件ID
     * @param parentObj 父模板主数据对象
     * @return 组件ID集合
     */
    public static List<Long> getCompIdListByParentTemplate(DynamicObject parentObj) {
        return TemplateUtil.getCompIdList(parentObj);
    }

    /**
     * 获取报价标识可用的key集合
     * 
     * @param isOnlyPurlist 是否只返回寻源清单的Key
     * @return 寻源清单Key集合或者报价可用的Key集合
     */
    public static Set<String> getPurListCompKeySet(boolean isOnlyPurlist) {
        return TemplateUtil.getPurListCompKeySet(isOnlyPurlist);
    }

    /**
     * 获取报价标识可用的key集合
     * 
     * @return 报价可用的Key集合
     */
    public static Set<String> getPurListCompKeySet() {
        return TemplateUtil.getPurListCompKeySet();
    }

    /**
     * 获取寻源清单组件页面集合 需要判断下是不是能获取到，集合中的页面可能为空
     * 
     * @param currentView 当前页面
     * @return List<IFormView> 当前页面下面所有的寻源清单页面
     */
    public static List<IFormView> getPurlistViews(IFormView currentView) {
        // The list may contain nulls for purlist components whose view is not loaded, so callers
        // must check each element.
        List<IFormView> views = new ArrayList<>(8);
        // 父模板单据
        if (TemplateUtil.getSrcCompBillKeySet().contains(currentView.getEntityId())) {
            Set<String> purlistKeys = TemplateUtil.getPurListCompKeySet(true);
            List<String> allCompKeys =
                TemplateUtil.getAllCompKeyListByTplEntry(currentView.getModel().getDataEntity(true));
            Set<String> compKeys = PdsCommonUtils.getIntersectSet(allCompKeys.stream().collect(Collectors.toSet()),
                purlistKeys);
            for (String compKey : compKeys) {
                views.add(ComponentUtils.getCompViewByParentView(currentView, compKey));
            }
        }else {
            views.add(currentView);
        }
        return views;
    }
    
    /**
     * 设置当前组件值到其它组件上
     * @param compView 当前组件view
     * @param compKey 其它组件key
     * @param fieldName 字段名称
     * @param value 值
     */
    public static void setCurrCompValue2OtherComp(IFormView compView, String compKey, String fieldName, Object value) {
    	// If the other component cannot be resolved, the call does nothing and reports nothing.
    	IFormView view = getCompViewByCompView(compView, compKey);
    	if (null != view) {
    		view.getModel().setValue(fieldName, value);
    		// The changed view is passed to sendFormAction so its new value goes out with
    		// compView.
    		compView.sendFormAction(view);
    	}
    }
    
    /**
     * 是否多线程读取 组件数据
     * @return true 多线程
     */
    public static boolean isLoadCompDataByThread() {
        // True only when a config row with this key and value "Y" exists. A missing row, or any
        // other value, means single-threaded loading.
        return QueryServiceHelper.exists("pur_updateparamconfig", new QFilter[] { 
            new QFilter("paramkey", "=", "isLoadCompDataByThread")
            .and(new QFilter("paramvalue", "=", "Y"))
        });
    }

}
