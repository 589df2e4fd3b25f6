// Stand-in for the host platform: an in-memory form view; runs plug-in events and records what a real screen would show.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.ControlFactory;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    /** A message or notification shown: kind is message, error, tip, errorNotification or successNotification. */
    public record Notice(String kind, String message, String detail) {
    }

    /** A confirm box shown. */
    public record Confirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
    }

    /** An instruction sent to the client: a control method, an entry field property or a named action. */
    public record ClientCall(String key, String method, Object[] args) {
    }

    private final FormShowParameter showParameter;
    private AbstractFormDataModel model;
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private final List<ClientCall> clientCalls = new ArrayList<>();
    private final List<String> sentActionPageIds = new ArrayList<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private LocaleString loadingTitle;

    /** A view of the given form (its entity type has the same name), registered under a new page id. */
    public FormView(String formId) {
        this(newParameter(formId));
    }

    /** A view shown with the given parameter, registered under its page id (one is made when missing). */
    public FormView(FormShowParameter showParameter) {
        if (showParameter.getPageId() == null) {
            showParameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        this.showParameter = showParameter;
        SessionManager.getCurrent().register(this);
    }

    private static FormShowParameter newParameter(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return p;
    }

    // ------------------------------------------------------------------ plug-ins

    /** Hands the plug-in to this view (plugin.setView) and sends it the view's events from now on. */
    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    private void firePropertyChanged(PropertyChangedArgs args) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.propertyChanged(args);
        }
    }

    // ------------------------------------------------------------------ model and data

    @Override
    public IDataModel getModel() {
        if (model == null) {
            GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(this, EntityMetadataCache.getDataEntityType(getEntityId()));
            for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                p.getEntityType(typeArgs);
            }
            model = new FormDataModel(typeArgs.getNewEntityType() != null ? typeArgs.getNewEntityType()
                    : typeArgs.getOriginalEntityType());
            model.setPropertyChangedListener(this::firePropertyChanged);
            loadInitialData();
        }
        return model;
    }

    /** Fills the model: the stored bill of the show parameter's pkId, else a new data entity. */
    private void loadInitialData() {
        Object pk = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
        DynamicObject stored = pk == null || "0".equals(pk.toString()) ? null
                : BusinessDataServiceHelper.loadSingle(pk, getEntityId());
        if (stored != null) {
            model.loadData(stored);
        } else {
            model.createNewData();
        }
    }

    /** What IFormController.loadData does: (re)loads the data, then raises afterCreateNewData (new data), beforeBindData and afterBindData. */
    public void loadData() {
        getModel();
        loadInitialData();
        EventObject e = new EventObject(this);
        boolean isNew = model.getDataEntity().getPkValue() == null
                || "0".equals(String.valueOf(model.getDataEntity().getPkValue()));
        if (isNew) {
            for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                p.afterCreateNewData(e);
            }
        }
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterBindData(e);
        }
    }

    @Override
    public String getEntityId() {
        return showParameter.getFormId();
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    // ------------------------------------------------------------------ page cache and views

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }

            @Override
            public void batchRemove(List<String> keys) {
                for (String key : keys) {
                    pageCache.remove(key);
                }
            }
        };
    }

    @Override
    public IFormView getParentView() {
        return SessionManager.getCurrent().getView(showParameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    // ------------------------------------------------------------------ controls and screen state

    /** The control of the key: a plug-in's (onGetControl) or the factory's; kept so its state lasts. */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            if (control != null) {
                if (visible.containsKey(key)) {
                    control.setVisible(visible.get(key));
                }
                if (enable.containsKey(key)) {
                    control.setEnable(enable.get(key));
                }
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    protected Control createControl(String key) {
        OnGetControlArgs args = new OnGetControlArgs(this, key);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.onGetControl(args);
        }
        if (args.getControl() != null) {
            args.getControl().setView(this);
            return args.getControl();
        }
        return ControlFactory.create(this, key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                @Override
                public void addAction(String actionName, Object param) {
                    clientCalls.add(new ClientCall(null, actionName, new Object[] {param}));
                }

                @Override
                public void setEntryFieldProperty(String entryKey, String fieldKey, String property, Object value) {
                    clientCalls.add(new ClientCall(entryKey + "." + fieldKey, property, new Object[] {value}));
                    if ("enable".equals(property) && value instanceof Boolean) {
                        enable.put(fieldKey, (Boolean) value);
                    }
                }

                @Override
                public void invokeControlMethod(String key, String methodName, Object... args) {
                    FormView.this.invokeControlMethod(key, methodName, args);
                }
            };
        }
        if (type == IFormController.class) {
            return (T) (IFormController) this::loadData;
        }
        return null;
    }

    @Override
    public synchronized void setVisible(Boolean visibleValue, String... keys) {
        for (String key : keys) {
            visible.put(key, visibleValue);
            Control c = controls.get(key);
            if (c != null) {
                c.setVisible(Boolean.TRUE.equals(visibleValue));
            }
        }
    }

    @Override
    public void setEnable(Boolean enableValue, String... keys) {
        for (String key : keys) {
            enable.put(key, enableValue);
            Control c = controls.get(key);
            if (c != null) {
                c.setEnable(Boolean.TRUE.equals(enableValue));
            }
        }
    }

    /** Row -1 means the whole column (all rows). */
    @Override
    public void setEnable(Boolean enableValue, int rowIndex, String... keys) {
        if (rowIndex < 0) {
            setEnable(enableValue, keys);
            return;
        }
        for (String key : keys) {
            enable.put(key + "#" + rowIndex, enableValue);
        }
    }

    /** Visibility recorded for the key (true when never set). */
    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    /** Enabled state recorded for the key (true when never set). */
    public boolean isEnable(String key) {
        return !Boolean.FALSE.equals(enable.get(key));
    }

    /** Enabled state of the key in one entry row (the row's own setting, else the column's). */
    public boolean isEnable(String key, int rowIndex) {
        Boolean rowValue = enable.get(key + "#" + rowIndex);
        return rowValue != null ? rowValue : isEnable(key);
    }

    @Override
    public void updateView(String key) {
        // Only the key is recorded here; the platform view pushes the control's current model
        // values to the client screen.
        updatedKeys.add(key);
    }

    @Override
    public void updateView(String key, int rowIndex) {
        updatedKeys.add(key + "#" + rowIndex);
    }

    /** Keys refreshed with updateView ("" for the whole view, "key#row" for one cell). */
    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> props) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(props);
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        // Only recorded as a ClientCall here; the platform view forwards the call to the control
        // on the client.
        clientCalls.add(new ClientCall(key, methodName, args));
    }

    public List<ClientCall> getClientCalls() {
        return clientCalls;
    }

    // ------------------------------------------------------------------ messages

    @Override
    public void showMessage(String message) {
        // Only added to the notices that tests read; unlike the platform view, nothing goes to a
        // client to show a message box.
        notices.add(new Notice("message", message, null));
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        // The message type is ignored here and only text and detail are kept, while the platform
        // styles the shown box by that type.
        notices.add(new Notice("message", message, detail));
    }

    @Override
    public void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener) {
        // The type and the listener are ignored here, so no callback ever follows, whereas the
        // platform calls the listener when the user closes the box.
        notices.add(new Notice("message", message, null));
    }

    @Override
    public void showErrMessage(String errorCode, String message) {
        notices.add(new Notice("error", message, errorCode));
    }

    @Override
    public void showTipNotification(String message) {
        notices.add(new Notice("tip", message, null));
    }

    @Override
    public void showErrorNotification(String message) {
        notices.add(new Notice("errorNotification", message, null));
    }

    @Override
    public void showSuccessNotification(String message) {
        notices.add(new Notice("successNotification", message, null));
    }

    @Override
    public void showSuccessNotification(String message, int durationMillis) {
        // The duration argument is ignored here, while the platform keeps the notification on
        // screen for that time.
        notices.add(new Notice("successNotification", message, null));
    }

    public List<Notice> getNotices() {
        return notices;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        // Only recorded; the listener's plug-ins hear back only through answerConfirm, whereas the
        // platform calls back when the user answers on the client.
        confirms.add(new Confirm(message, null, options, type, listener));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, detail, options, type, listener));
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    /** The user answers the last confirm box: its plug-ins get confirmCallBack with the callback id. */
    public void answerConfirm(MessageBoxResult result) {
        Confirm confirm = confirms.get(confirms.size() - 1);
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this,
                confirm.listener() == null ? null : confirm.listener().getCallBackId(), result);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.confirmCallBack(evt);
        }
    }

    @Override
    public void showLoading(LocaleString title) {
        // Only the title is kept here; no loading mask appears on any screen as it would in the
        // platform.
        loadingTitle = title == null ? new LocaleString("") : title;
    }

    @Override
    public void hideLoading() {
        loadingTitle = null;
    }

    // ------------------------------------------------------------------ other forms

    /** Records the parameter and opens the form as a child view (bill, list or plain form) under its page id. */
    @Override
    public synchronized void showForm(FormShowParameter parameter) {
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        parameter.setParentPageId(getPageId());
        if (parameter.getParentFormId() == null) {
            parameter.setParentFormId(showParameter.getFormId());
        }
        shownForms.add(parameter);
        if (SessionManager.getCurrent().getView(parameter.getPageId()) == null) {
            if (parameter instanceof ListShowParameter) {
                new ListView((ListShowParameter) parameter);
            } else if (parameter instanceof BillShowParameter) {
                new BillView((BillShowParameter) parameter);
            } else {
                new FormView(parameter);
            }
        }
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void openUrl(String url) {
        // Only recorded here; the platform view opens the address in the user's browser.
        openedUrls.add(url);
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    /**
     * Closes the view: plug-ins get beforeClosed (may cancel); then the target named by the close callback (a
     * plug-in of the parent view, or another object such as a control) gets closedCallBack with the returned data.
     */
    @Override
    public void close() {
        BeforeClosedEvent evt = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeClosed(evt);
        }
        if (evt.isCancel()) {
            return;
        }
        closed = true;
        SessionManager.getCurrent().remove(getPageId());
        CloseCallBack callBack = showParameter.getCloseCallBack();
        IFormView parent = SessionManager.getCurrent().getView(showParameter.getParentPageId());
        if (callBack != null && parent instanceof FormView) {
            ClosedCallBackEvent closedEvt = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
            for (AbstractFormPlugin p : new ArrayList<>(((FormView) parent).plugins)) {
                if (p == callBack.getPlugin()
                        || (callBack.getPlugin() == null && p.getClass().getName().equals(callBack.getClassName()))) {
                    p.closedCallBack(closedEvt);
                }
            }
            // a target that is no plug-in of the parent (a control that opened the form) gets it by its closedCallBack
            Object target = callBack.getPlugin();
            if (target != null && !((FormView) parent).plugins.contains(target)) {
                try {
                    target.getClass().getMethod("closedCallBack", ClosedCallBackEvent.class).invoke(target, closedEvt);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void sendFormAction(IFormView view) {
        sentActionPageIds.add(view == null ? null : view.getPageId());
    }

    /** Page ids whose client actions were sent with sendFormAction. */
    public List<String> getSentActionPageIds() {
        return sentActionPageIds;
    }

    @Override
    public void addClientCallBack(String callBackId) {
        clientCallBacks.add(callBackId);
    }

    public List<String> getClientCallBacks() {
        return clientCallBacks;
    }

    // ------------------------------------------------------------------ operations

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** Plug-ins get beforeDoOperation (may cancel), the operation runs, then plug-ins get afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, this, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            cancelled.setMessage(before.getCancelMessage());
            return cancelled;
        }
        OperationResult result = operate.invokeOperation();
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /**
     * The work of an operation: "close" closes the view, "refresh" reloads the stored data, any other key runs
     * OperationServiceHelper.executeOperate on the model's data entity (which receives the changes).
     */
    public OperationResult doOperation(String operateKey, OperateOption option) {
        if ("close".equals(operateKey)) {
            close();
            return new OperationResult();
        }
        if ("refresh".equals(operateKey)) {
            refresh();
            return new OperationResult();
        }
        DynamicObject data = getModel().getDataEntity();
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, getEntityId(),
                new DynamicObject[] {data}, option);
        if (result != null && result.isSuccess()) {
            model.setDataChanged(false);
        }
        return result;
    }

    /** Reloads the model's data entity from the store when it was stored. */
    protected void refresh() {
        Object pk = getModel().getDataEntity().getPkValue();
        DynamicObject stored = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, getEntityId());
        if (stored != null) {
            model.loadData(stored);
        }
    }

    @Override
    public String toString() {
        return "FormView[" + showParameter.getFormId() + ", " + getPageId() + "]";
    }
}
