/*
 * Serializable extension point whose one method checks data held in a PdsVieContext.
 */
package kd.scm.pds.common.vie;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IPdsFinishVerify extends Serializable {

    public void verifyData(PdsVieContext pdsVieContext);

}
