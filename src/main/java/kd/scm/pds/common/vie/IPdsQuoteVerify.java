/*
 * Serializable extension point whose one method checks data in a PdsVieContext.
 */
package kd.scm.pds.common.vie;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IPdsQuoteVerify extends Serializable {

    public void verifyData(PdsVieContext pdsVieContext);

}
