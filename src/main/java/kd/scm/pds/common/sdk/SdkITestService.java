/*
 * Adds nothing and extends SdkParentTestService as a raw type, so T falls to its BigDecimal bound.
 */
package kd.scm.pds.common.sdk;

public interface SdkITestService extends SdkParentTestService{
    
}
