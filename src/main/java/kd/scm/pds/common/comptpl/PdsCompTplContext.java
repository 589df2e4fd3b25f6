/*
 * Bundles what a component template service needs for one form event: the view, the data model,
 * the page cache and the argument object of the event that triggered the call. The caller fills it
 * before calling the service hook for that event, and the hook reads the matching getter. The
 * fields are package-private, so code in the same package may set them without the setters.
 */
package kd.scm.pds.common.comptpl;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * 组件模板服务的上下文：当前视图、模型、页面缓存和触发事件的参数
 */
public class PdsCompTplContext {

    /**
     * View, model and cache are stored as given, so changes made through them reach the objects
     * the caller passed in.
     */
    IFormView view;
    IDataModel model;
    IPageCache cache;
    /**
     * Only the argument of the event being handled is set; the others stay null.
     */
    BeforeDoOperationEventArgs beforeDoOperationEventArgs;
    /**
     * Null outside afterDoOperation handling, so a hook shared by several events must check for
     * null before using it.
     */
    AfterDoOperationEventArgs afterDoOperationEventArgs;
    PropertyChangedArgs propertyChangeArgs;
    BeforeClosedEvent beforeCloseEvent;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public IPageCache getCache() {
        return cache;
    }

    public void setCache(IPageCache cache) {
        this.cache = cache;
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

    public BeforeClosedEvent getBeforeCloseEvent() {
        return beforeCloseEvent;
    }

    public void setBeforeCloseEvent(BeforeClosedEvent beforeCloseEvent) {
        this.beforeCloseEvent = beforeCloseEvent;
    }
}
