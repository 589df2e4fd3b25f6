/*
 * Serializable step over a PdsVieContext; PdsVieSumAndRankHandler implements it to total and rank
 * quotes.
 */
package kd.scm.pds.common.vie;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IPdsVieProcess extends Serializable {

    public void process(PdsVieContext pdsVieContext);

}
