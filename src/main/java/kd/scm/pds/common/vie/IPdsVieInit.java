/*
 * Serializable extension point that runs one process step on a PdsVieContext.
 */
package kd.scm.pds.common.vie;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IPdsVieInit extends Serializable {

    public void process(PdsVieContext pdsVieContext);

}
