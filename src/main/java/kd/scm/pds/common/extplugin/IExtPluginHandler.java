/*
 * Contract for handlers that ExtPluginFactory runs in order: process receives the shared context
 * and may report failure through it.
 */
package kd.scm.pds.common.extplugin;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

import kd.scm.pds.common.entity.Result;
import kd.sdk.annotation.SdkPublic;

/**
 * 扩展插件-通用接口
 *
 */
@SdkPublic
public interface IExtPluginHandler extends Serializable {

    /**
     * @return 加载实体指定属性
     */
    default Set<String> getOnPreparePropertys() {
        // By default no extra entity properties are requested.
        return Collections.emptySet();
    }

    /**
     * 执行入口
     *
     * @param context 输入参数
     */
    void process(ExtPluginContext context);

    /**
     * 执行入口，返回结果
     *
     */
    default <T>Result<T> processToReuslt(ExtPluginContext context){
        // By default an empty Result is returned.
        return new Result<>();
    }

    /**
     * 快捷返回失败结果
     */
    default ExtPluginContext getUnSuccedResult(ExtPluginContext context, String message) {
        // This mutates and returns the same context, so the failure is visible to the factory's
        // stop-on-failure check.
        context.setSucced(false);
        context.setMessage(message);
        return context;
    }
}
