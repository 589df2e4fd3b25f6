// Stand-in for the host platform: instructions a view sends to its client (recorded on the view, see FormView.getClientCalls).
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);

    void setEntryFieldProperty(String entryKey, String fieldKey, String property, Object value);

    void invokeControlMethod(String key, String methodName, Object... args);
}
