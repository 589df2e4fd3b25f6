/*
 * Defines a serializable contract for handlers that receive a PDS early-warning context and
 * process the warning.
 */
package kd.scm.pds.common.warn;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IPdsEarlyWarnHandler extends Serializable {
    /**
     * 处理预警业务
     * @param pdsEarlyWarnContext
     *          预警信息
     */
    void process(PdsEarlyWarnContext pdsEarlyWarnContext);
}
