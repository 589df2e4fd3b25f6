/*
 * Runs background task extensions. It looks up the implementations registered under the context's
 * extension plugin number and calls each one in list order on the same context, numbering them
 * from 1.
 */
package kd.scm.pds.common.task;

import java.util.List;

import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.sdk.annotation.SdkPublic;

/**
 * description:后台任务执行的扩展入口
 */
@SdkPublic
public class PdsAutoTaskHelper {

    /**
     * 按顺序执行所有已注册的任务，执行前设置当前序号
     *
     * @param context
     */
    public static void execute(PdsAutoTaskContext context) {
        List<IPdsAutoTaskExecutor> executors = getAutoTaskExecutors(context);
        int order = 1;
        if (executors != null && executors.size() > 0) {
            for (IPdsAutoTaskExecutor executor : executors) {
                // The order is set before execute, so each executor can read its own position; for
                // example, the third executor sees order 3.
                context.setOrder(order++);
                executor.execute(context);
            }
        }
    }

    /**
     * 获取所有的任务的实现
     */
    private static List<IPdsAutoTaskExecutor> getAutoTaskExecutors(PdsAutoTaskContext context) {
        return ExtPluginFactory.getInstance().getExtPluginInstancesSingle(context.getExtPluginNumber(), null);
    }

}
