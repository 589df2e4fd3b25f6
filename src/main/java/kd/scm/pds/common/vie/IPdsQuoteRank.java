/*
 * Serializable two-step hook: getData fills from a PdsVieContext and returns an IPdsQuoteRank, so
 * rankData can be chained after it.
 */
package kd.scm.pds.common.vie;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IPdsQuoteRank extends Serializable {

    public IPdsQuoteRank getData(PdsVieContext pdsVieContext);

    public void rankData(PdsVieContext pdsVieContext);

}
