/*
 * Runs a list of validation plugins, named by class name, against one shared ValidateEvent inside
 * a new transaction and collects every result. Unlike the handling factory it does not stop on
 * failure: a missing class or failed validator marks the overall result failed and the loop
 * continues. An exception marks the transaction for rollback, records the error and fails the
 * result. The transaction is closed in every case.
 */
package kd.scm.pds.common.change;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;

public class DataValidateFactory {

    private List<String> pluginList;

    private ValidateEvent validateEvent = new ValidateEvent();

    private static Log log = LogFactory.getLog(DataValidateFactory.class);

    public DataValidateFactory() {
        pluginList = new ArrayList<>();
    }

    /**
     * Returns a new instance, so each caller has its own plugin list and event.
     */
    public static DataValidateFactory create() {
        return new DataValidateFactory();
    }

    /**
     * 执行校验插件，失败继续执行。
     *
     * @return
     */
    public ValidateResult doValidate() {
        // Duplicates are skipped before the class is built, so each class is built and run once.
        Set<String> excutedPluginSet = new HashSet<>(pluginList.size());
        ValidateResult result = new ValidateResult();
        // Validators run inside a transaction opened with requiresNew; it is rolled back only when
        // an exception escapes the loop.
        TXHandle tx = TX.requiresNew();
        String currPlugin = null;
        try {
            for (String plugin : pluginList) {
                if (!excutedPluginSet.add(plugin)) {
                    continue;
                }

                IDataValidateService service = getServiceInstance(plugin);
                currPlugin = plugin;
                ValidateResult serviceResult = new ValidateResult();
                // A missing class becomes a failed child result with its own message, so it
                // appears in the combined message.
                if (null == service) {
                    result.setSuccess(false);
                    serviceResult.setSuccess(false);
                    serviceResult.setMessage(String.format(ResManager.loadKDString("%1$s没有找到对应的实现类。", "DataValidateFactory_2", "scm-pds-common", new Object[0]), plugin));
                } else {
                    serviceResult = service.validate(validateEvent);
                }
                if (!serviceResult.isSuccess()) {
                    result.setSuccess(false);
                }
                // Every child result is added, whether it passed or failed, and
                // ValidateResult.getMessage joins the non-empty ones.
                result.addResult(serviceResult);

            }
        } catch (Exception e) {
            tx.markRollback();
            result.setSuccess(false);
            result.setMessage(String.format(ResManager.loadKDString("校验异常，插件：%1$s，异常原因：%2$s。", "DataValidateFactory_4", "scm-pds-common", new Object[0]), currPlugin,
                    e.getMessage()));
            SRMStoreExceptionTraceHelper.saveExceptionData(e);
        } finally {
            tx.close();
        }
        log.info("DataValidateFactory@@@:" + result.getMessage());
        return result;
    }

    public ValidateEvent getValidateEvent() {
        return validateEvent;
    }

    public void setValidateEvent(ValidateEvent validateEvent) {
        this.validateEvent = validateEvent;
    }

    public void setPluginList(List<String> pluginList) {
        this.pluginList = pluginList;
    }

    public List<String> getPluginList() {
        return pluginList;
    }

    /**
     * Returns null for a null name or a class that cannot be loaded or built.
     */
    public IDataValidateService getServiceInstance(String plugin) {
        IDataValidateService service = null;

        try {
            if (null != plugin) {
                service = (IDataValidateService) Class.forName(plugin).newInstance();
            }

        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {

        }
        return service;
    }



}
