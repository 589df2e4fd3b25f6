/*
 * Adds to the plugin context the extension plugin number of the executor to run; callers set this
 * and any paramMap entries before passing the context to the task helper.
 */
package kd.scm.pds.common.task;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.sdk.annotation.SdkPublic;

/**
 * description:后台任务执行上下文。paramMap 中可带 batchnumber（批次数量）、recordlog（是否记录日志）。
 */
@SdkPublic
public class PdsAutoTaskContext extends ExtPluginContext {

    // 执行器所属的扩展插件编码
    private String extPluginNumber;

    public String getExtPluginNumber() {
        return extPluginNumber;
    }

    public void setExtPluginNumber(String extPluginNumber) {
        this.extPluginNumber = extPluginNumber;
    }
}
