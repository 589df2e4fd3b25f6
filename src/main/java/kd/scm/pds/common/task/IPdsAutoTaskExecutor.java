/*
 * Contract for one background task step; PdsAutoTaskHelper calls execute with the shared context.
 */
package kd.scm.pds.common.task;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * description:后台任务执行接口
 *
 */
@SdkPublic
public interface IPdsAutoTaskExecutor extends Serializable {
    void execute(PdsAutoTaskContext context);
}
