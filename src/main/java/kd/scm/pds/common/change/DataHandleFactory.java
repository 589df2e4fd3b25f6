/*
 * Runs a list of data-handling plugins, named by class name, in order against one shared
 * HandleEvent and gathers their results. Callers fill the plugin list, the optional display names
 * and the event, then call doHandle. doHandle builds each class by reflection, stops at the first
 * missing class or failed handler, and prefixes each handler's message with its display name.
 * Exceptions are caught, recorded through the exception trace helper and turned into a failed
 * result.
 */
package kd.scm.pds.common.change;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;

public class DataHandleFactory {

    private List<String> pluginList;
    /**
     * Maps plugin class names to the display names used in messages; entries are optional.
     */
    private Map<String, String> pluginMap;
    private HandleEvent handleEvent = new HandleEvent();

    private static Log log = LogFactory.getLog(DataHandleFactory.class);

    public DataHandleFactory() {
        pluginList = new ArrayList<>();
        pluginMap = new HashMap<>();
    }

    /**
     * Returns a new instance for each caller, so the plugin list, names and event set by one
     * caller are not seen by another.
     */
    public static DataHandleFactory create() {
        return new DataHandleFactory();
    }

    /**
     * 执行处理插件,执行失败结束，后续处理插件不再处理。
     *
     * @return
     */
    public HandleResult doHandle() {

        HandleResult result = new HandleResult();
        String currPlugin = null;
        try {
            // Tracks classes already run so a duplicate entry runs once.
            Set<String> exectedPluginSet = new HashSet<>(pluginList.size());
            for (String plugin : pluginList) {
                IDataHandleService service = getServiceInstance(plugin);
                currPlugin = plugin;
                // A class that cannot be loaded or built ends the run at once as a failure, even
                // when it comes after earlier successes.
                if (null == service) {
                    result.setSuccess(false);
                    result.setMessage(String.format(ResManager.loadKDString("%1$s没有找到对应的实现类。", "DataHandleFactory_0", "scm-pds-common", new Object[0]), plugin));
                    return result;
                }
                if (!exectedPluginSet.add(plugin)) {
                    continue;
                }
                HandleResult handleResult = service.handle(handleEvent);

                handleResult.setHandlePlugin(plugin);
                String message = handleResult.getMessage();
                StringBuilder msgSb = new StringBuilder();
                // Message example: plugin com.x.A with the name Close and the message ok becomes
                // Close=>ok; without a name, the class name is used instead.
                String pluginName = getPluginMap().get(plugin);
                if (null != pluginName) {
                    msgSb.append(pluginName).append("=>").append(message);
                    handleResult.setHandlePluginName(pluginName);
                } else {
                    msgSb.append(plugin).append("=>").append(message);
                }
                handleResult.setMessage(msgSb.toString());
                result.addResult(handleResult);

                // Earlier results stay in the list, so the returned result carries every handler
                // run up to the failure.
                if (!handleResult.isSuccess()) {
                    result.setSuccess(false);
                    return result;
                }
            }
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(String.format(ResManager.loadKDString("处理异常，插件：%1$s，异常原因：%2$s。", "DataHandleFactory_3", "scm-pds-common", new Object[0]), currPlugin,
                    e.getMessage()));
            SRMStoreExceptionTraceHelper.saveExceptionData(e);
        }
        log.info("DataHandleFactory@@@:" + result.getMessage());
        return result;
    }

    public HandleEvent getHandleEvent() {
        return handleEvent;
    }

    public void setHandleEvent(HandleEvent handleEvent) {
        this.handleEvent = handleEvent;
    }

    public void setPluginList(List<String> pluginList) {
        this.pluginList = pluginList;
    }

    public List<String> getPluginList() {
        return pluginList;
    }

    public Map<String, String> getPluginMap() {
        return pluginMap;
    }

    public void setPluginMap(Map<String, String> pluginMap) {
        this.pluginMap = pluginMap;
    }

    /**
     * Returns null for a null name, a missing class or a class without an accessible no-argument
     * constructor; doHandle treats null as failure.
     */
    public IDataHandleService getServiceInstance(String plugin) {
        IDataHandleService service = null;

        try {
            if (null != plugin) {
                service = (IDataHandleService) Class.forName(plugin).newInstance();
            }

        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {

        }
        return service;
    }

}
