/*
 * Carries what a default-value handler needs: the component view to fill, the parent view and the
 * matched default configuration. The caller sets all three before calling handle.
 */
package kd.scm.pds.common.defaulthandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 默认值处理上下文：来源单据视图、组件视图和匹配到的默认值配置（pds_defaultconfig）
 */
public class DefaultHandleContext {

    /**
     * The sourcing bill's view when the component is shown inside one, otherwise the component
     * view itself.
     */
    private IFormView parentView;
    private IFormView compView;
    /**
     * May be null when no configuration matched; PdsDefaultHandle then does nothing.
     */
    private DynamicObject defaultConfigObj;

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    public IFormView getCompView() {
        return compView;
    }

    public void setCompView(IFormView compView) {
        this.compView = compView;
    }

    public DynamicObject getDefaultConfigObj() {
        return defaultConfigObj;
    }

    public void setDefaultConfigObj(DynamicObject defaultConfigObj) {
        this.defaultConfigObj = defaultConfigObj;
    }
}
