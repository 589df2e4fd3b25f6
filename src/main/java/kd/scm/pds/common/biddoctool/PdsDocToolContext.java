/*
 * Carries form event data for a bid document tool handler on top of the base plugin context. It
 * has one slot for each kind of event a handler may be triggered from: a generic event, a property
 * change, an F7 selection and three operation phases. A caller fills the slot matching its event
 * before invoking the handler, which reads it back. Nothing here checks which slots are set, so
 * slots the caller did not fill stay null.
 */
package kd.scm.pds.common.biddoctool;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class PdsDocToolContext extends ExtPluginContext {

    private EventObject eventObject;

    private PropertyChangedArgs propertyArgs;

    /**
     * Holds the platform's before-F7-select event, so a handler can act before the lookup list
     * opens.
     */
    private BeforeF7SelectEvent beforef7evt;

    private BeforeDoOperationEventArgs beforeDoOperationArgs;

    private AfterDoOperationEventArgs afterDoOperationArgs;

    /**
     * Operation-service side arguments, as opposed to the form-side after-operation arguments
     * above.
     */
    private AfterOperationArgs afterOperationArgs;


    public EventObject getEventObject() {
        return this.eventObject;
    }

    public void setEventObject(EventObject eventObject) {
        this.eventObject = eventObject;
    }


    public PropertyChangedArgs getPropertyArgs() {
        return this.propertyArgs;
    }

    public void setPropertyArgs(PropertyChangedArgs propertyArgs) {
        this.propertyArgs = propertyArgs;
    }

    public BeforeF7SelectEvent getBeforef7evt() {
        return this.beforef7evt;
    }

    public void setBeforef7evt(BeforeF7SelectEvent beforef7evt) {
        this.beforef7evt = beforef7evt;
    }

     // 事件，标识在正常执行操作后和成功执行操作后，接收参数的区别
    public BeforeDoOperationEventArgs getBeforeDoOperationArgs() {
        return beforeDoOperationArgs;
    }

    public void setBeforeDoOperationArgs(BeforeDoOperationEventArgs beforeDoOperationArgs) {
        this.beforeDoOperationArgs = beforeDoOperationArgs;
    }

    public AfterDoOperationEventArgs getAfterDoOperationArgs() {
        return afterDoOperationArgs;
    }

    public void setAfterDoOperationArgs(AfterDoOperationEventArgs afterDoOperationArgs) {
        this.afterDoOperationArgs = afterDoOperationArgs;
    }

    public AfterOperationArgs getAfterOperationArgs() {
        return afterOperationArgs;
    }

    public void setAfterOperationArgs(AfterOperationArgs afterOperationArgs) {
        this.afterOperationArgs = afterOperationArgs;
    }



}
