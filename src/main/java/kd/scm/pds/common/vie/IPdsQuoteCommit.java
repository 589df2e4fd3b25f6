/*
 * Serializable two-step hook: handleData works on a PdsVieContext and returns an IPdsQuoteCommit,
 * so commitData can be chained after it.
 */
package kd.scm.pds.common.vie;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IPdsQuoteCommit extends Serializable {

    public IPdsQuoteCommit handleData(PdsVieContext pdsVieContext);

    public void commitData(PdsVieContext pdsVieContext);

}
