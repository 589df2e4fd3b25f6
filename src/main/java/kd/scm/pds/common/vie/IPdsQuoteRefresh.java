/*
 * Serializable three-step hook over a PdsVieContext: getData reads, handleData processes, and
 * refreshData saves. The first two return an IPdsQuoteRefresh, so the steps can be chained in that
 * order.
 */
package kd.scm.pds.common.vie;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IPdsQuoteRefresh extends Serializable {

    /***
     * 读取数据
     */
    public IPdsQuoteRefresh getData(PdsVieContext pdsVieContext);

    /***
     * 处理数据
     */
    public IPdsQuoteRefresh handleData(PdsVieContext pdsVieContext);

    /***
     * 保存处理后的数据
     */
    public void refreshData(PdsVieContext pdsVieContext);

}
