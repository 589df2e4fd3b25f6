/*
 * Resolves extension plugins registered under a number and creates their instances by reflection,
 * then runs them in sequence as handlers over a shared context. getExtPluginNames reads the
 * audited, enabled plugin class names in their configured order; the instance methods turn those
 * names into objects and fall back to a default class when nothing could be created. The "Single"
 * variants cache instances in PdsObjectPools, so later calls reuse the same objects.
 * executeExtplugin uses the cached path and threads one ExtPluginContext through every handler,
 * recording a per-handler execution log and one summary log line.
 */
package kd.scm.pds.common.extplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.entity.PdsObjectPools;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

@SdkPublic
public class ExtPluginFactory{
    private static Log logger = LogFactory.getLog(ExtPluginFactory.class);
    
    /**
     * Returns the first instance in configured order, or null when no plugin name exists or none
     * could be instantiated.
     */
    public <E> E getExtPluginInstance(String number){
        List<E> extPluginInstances = getExtPluginInstances(number);
        if(null == extPluginInstances || extPluginInstances.size() == 0){
            return null;
        }
        return extPluginInstances.get(0);
    }
    
    public <E> E getExtPluginInstance(String number, String defaultClass){
    	E instance = this.getExtPluginInstance(number);
        // The default class is tried only when the configured lookup produced nothing, so a
        // working configured plugin always wins over it.
        if(null == instance && !StringUtils.isBlank(defaultClass))
        {
        	instance = createInstanceByQualifiedName(defaultClass);
        }
        return instance;
    }

    public <E> List<E> getExtPluginInstances(String number){
        List<String> extPluginNames = getExtPluginNames(number);
        return this.getExtPluginInstances(extPluginNames);
    }
    
    public <E> List<E> getExtPluginInstances(String number, String defaultClass){
    	List<E> extPluginInstances = getExtPluginInstances(number);
    	
    	// The fallback adds at most one default instance, and only when no configured plugin could
    	// be created.
    	if (extPluginInstances.size() == 0 && !StringUtils.isBlank(defaultClass))
    	{
    		E instance = createInstanceByQualifiedName(defaultClass);
    		if(instance != null)
    		{
    			// The list is copied because getExtPluginInstances can return
    			// Collections.emptyList(), which rejects add.
    			extPluginInstances = new ArrayList<E>(extPluginInstances);
    			extPluginInstances.add(instance);
    		}
    	}

        return extPluginInstances;
    }

    /**
     * 通用批处理单例执行器
     *
     * @param number
     * @return
     */
    public <E> E getExtPluginInstanceSingle(String number, String defaultClass){
        // The cache key combines a fixed prefix with the number, so it holds the instance chosen
        // for that number, configured or default. A null result is not cached, so the database
        // lookup repeats on every call until an instance can be created.
        String key= "pds_extplugin|"+number;
        E instance = PdsObjectPools.getInstance(key);
        if (null != instance) {
            return instance;
        }
        instance = this.getExtPluginInstance(number, defaultClass);
        if (null != instance) {
            PdsObjectPools.putInstance(key, instance);
        }
        return instance;
    }

    /**
     * 通用批处理单例执行器
     *
     * @param extPluginName
     * @return
     */
    public <E> E getExtPluginInstanceSingle(String extPluginName){
        // Here the class name itself is the cache key, so every number whose configuration names
        // the same class gets the same shared instance.
        E instance = PdsObjectPools.getInstance(extPluginName);
        if (null != instance) {
            return instance;
        }
        instance = createInstanceByQualifiedName(extPluginName);
        if (null != instance) {
            PdsObjectPools.putInstance(extPluginName, instance);
        }
        return instance;
    }

    public <E> List<E> getExtPluginInstancesSingle(String number, String defaultClass){
        List<String> extPluginNames = getExtPluginNames(number);
        // Each configured class goes through the class-name cache; names that fail to instantiate
        // are dropped without any log entry.
        List<E> extPluginInstances =new ArrayList<>(8);
        if (extPluginNames!=null && extPluginNames.size()>0){
            for(String extPluginName:extPluginNames){
                E instance = getExtPluginInstanceSingle(extPluginName);
                if(instance!=null){
                    extPluginInstances.add(instance);
                }
            }
        }

        // The default class is used only when the configured names yielded no instance, and it is
        // also cached under its own class name.
        if (extPluginInstances.size() == 0 && !StringUtils.isBlank(defaultClass))
        {
            E instance = this.getExtPluginInstanceSingle(defaultClass);
            if(instance!=null){
                extPluginInstances.add(instance);
            }
        }
        return extPluginInstances;
    }

    private List<String> getExtPluginNames(String number){
        List<String> pluginNames = Collections.emptyList();
        //查询扩展插件
        QFilter qFilter = new QFilter("number", "=", number).and("status", "=", BillStatusEnum.AUDIT.getVal()).and("enable", "=", "1");//已审核
        DynamicObjectCollection rows = QueryServiceHelper.query("pds_extplugin", "pluginname", new QFilter[] { qFilter }, "order");
        if(null != rows && rows.size() > 0){
            pluginNames = rows.stream().map(row -> row.getString("pluginname")).collect(Collectors.toList());
        }
        return pluginNames;
    }


    /**
     * 批量创建扩展插件实例
     *
     * @param extPluginNames
     * @param <E>
     * @return
     */
    public <E> List<E> getExtPluginInstances(List<String> extPluginNames){
        if(extPluginNames == null || extPluginNames.size() == 0){
            // The empty list is immutable; callers that append to the result must copy it first.
            return  Collections.emptyList();
        }
        StringBuilder logMsg=new StringBuilder();

        List<E> extPluginInstances =new ArrayList<>(8);
        for(String extPluginName :extPluginNames){
            E instance =createInstanceByQualifiedNameForBatch(extPluginName);
            if(instance!=null){
                extPluginInstances.add( instance);
            }else{
                logMsg.append("###instance fail:").append(extPluginName).append(';');
            }
        }
        // One info line per batch lists every class that failed, e.g. "###instance
        // fail:a.B;###instance fail:c.D;"; when all succeed only the fixed marker is logged.
        logger.info(logMsg.length()==0?"###getExtPluginInstances":logMsg.toString());
        return extPluginInstances;
    }

    public <E> E createInstanceByQualifiedNameForBatch(String extPluginName) {
        E instance = null;
        try {
            // A missing class, an abstract type or an inaccessible no-arg constructor yields null
            // instead of an exception. The cast is unchecked, so a class of the wrong type only
            // fails later, where the caller uses the result as E.
            instance=(E) Class.forName(extPluginName).newInstance();
        }catch(InstantiationException | IllegalAccessException | ClassNotFoundException e){
        }
        return instance;
    }

    private <E> E createInstanceByQualifiedName(String extPluginName) {
        E instance = null;
        try {
            instance = (E) Class.forName(extPluginName).newInstance();
        }catch(InstantiationException | IllegalAccessException | ClassNotFoundException e){
        }// if error,skip it
        return instance;
    }

    /**
     * 通用处理入口
     *
     * @param number
     * @param context
     * @param isFailContinue
     */
    public static void executeExtplugin(String number, ExtPluginContext context, boolean isFailContinue) {
        // Passes a null default class, so only configured handlers are run.
        executeExtplugin(number, context, isFailContinue, null);
    }

    /**
     * 通用处理入口
     *
     * @param number
     * @param context
     * @param isFailContinue  遇错是否继续后续执行
     * @param defaultClass    默认执行类
     */
    public static void executeExtplugin(String number, ExtPluginContext context, boolean isFailContinue,String defaultClass) {
        ExtPluginFactory extPluginFactory = ExtPluginFactory.getInstance();
        List<IExtPluginHandler> handlers = extPluginFactory.getExtPluginInstancesSingle(number,defaultClass);
        // With no configured or default handler the context is marked failed and nothing runs.
        if (null == handlers || handlers.size() == 0) {
            context.setSucced(false);
            return;
        }

        long totalStart = System.currentTimeMillis();
        int order = 1;
        for (IExtPluginHandler handler : handlers) {
            String handlerName = handler.getClass().getName();
            // When stopping on failure, the flag is checked before each handler; once any handler
            // clears it, every later handler is logged as skipped and still consumes an order
            // number. For example, with three handlers where the first fails, the log reads
            // order=1 with its cost, then "order=2 … skipped" and "order=3 … skipped".
            if (!isFailContinue && !context.isSucced()) {
                // 设置了遇错停止执行，且已出现错误
                context.addExecutionLog(String.format("order=%d, handler=%s, skipped", order, handlerName));
                order++;
                continue;
            }

            context.setOrder(order++);
            long startTime = System.currentTimeMillis();
            try {
            	handler.process(context);
            } finally {
                long cost = System.currentTimeMillis() - startTime;
                context.addExecutionLog(String.format("order=%d, handler=%s, cost=%dms, isSucced=%s", context.getOrder(), handlerName, cost, context.isSucced()));
            }
        }
        long totalCost = System.currentTimeMillis() - totalStart;
        // The trace id comes from the current request context, and the summary line joins all
        // execution logs with " | ".
        String traceId = RequestContext.get() != null ? RequestContext.get().getTraceId() : "";
        logger.info("###executeExtplugin number={}, handlerCount={}, totalCost={}ms, traceId={}, trace=[{}]",
                number, handlers.size(), totalCost, traceId, String.join(" | ", context.getExecutionLogs()));
    }

    public static ExtPluginContext createContext(IFormView view, String operationKey, boolean isComponent) {
        ExtPluginContext context = new ExtPluginContext();
        if (isComponent) {
            // A component view takes the project entity from its parent view's model. The bill
            // entity below always comes from the view's own model, so for a non-component view
            // project and bill are the same entity.
            context.setProjectObj(view.getParentView().getModel().getDataEntity(true));
        } else {
            context.setProjectObj(view.getModel().getDataEntity(true));
        }

        context.setProjectId(SrmCommonUtil.getPkValue(context.getProjectObj()));
        context.setBillObj(view.getModel().getDataEntity(true));
        context.setBillId(SrmCommonUtil.getPkValue(context.getBillObj()));
        context.setView(view);
        context.setOperationKey(operationKey);
        return context;
    }
    
    private ExtPluginFactory() {
    }
    
    public static ExtPluginFactory getInstance() {
        // The holder class is loaded only on first access, so the single factory is created
        // lazily, and the JVM's class initialisation makes that creation thread-safe without
        // explicit locking.
        return SingletonHolder.SINSTANCE;
    }

    /**
     * 单例处理
     */
    private static class SingletonHolder {
        private static final ExtPluginFactory SINSTANCE = new ExtPluginFactory();
    }
}
