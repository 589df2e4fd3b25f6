/*
 * Declares nothing itself and gets process through SdkITestService and SdkParentTestService.
 */
package kd.scm.pds.common.sdk;

public interface ITestService extends SdkITestService{
    
}
