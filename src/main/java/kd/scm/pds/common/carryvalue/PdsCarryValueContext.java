/*
 * Holds the state passed to each carry-value handler during one carry pass: the main form view,
 * the component view and model being filled, the triggering property, and a cached
 * flow-configuration record. The facade reuses one instance for every component in a pass. It
 * overwrites the component view and model for each component, while the cached record persists.
 */
package kd.scm.pds.common.carryvalue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class PdsCarryValueContext {

    /**
     * 主界面视图对象
     */
    private IFormView mainView;

    /**
     * 子组件视图对象
     */
    private IFormView compView;

    /**
     * 页面模型数据
     */
    private IDataModel compModel;

    /**
     * 当前触发事件触发的属性
     */
    private String property;

    /**
     * Cached flow-configuration row; it stays null until the facade's getSrctypeObj loads one.
     */
    private DynamicObject srctypeObj;

    public IFormView getMainView() {
        return mainView;
    }

    public void setMainView(IFormView mainView) {
        this.mainView = mainView;
    }

    public IFormView getCompView() {
        return compView;
    }

    public void setCompView(IFormView compView) {
        this.compView = compView;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public DynamicObject getSrctypeObj() {
        return srctypeObj;
    }

    public void setSrctypeObj(DynamicObject srctypeObj) {
        this.srctypeObj = srctypeObj;
    }

    public IDataModel getCompModel() {
        return compModel;
    }

    public void setCompModel(IDataModel compModel) {
        this.compModel = compModel;
    }
}
