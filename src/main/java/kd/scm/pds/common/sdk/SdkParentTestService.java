/*
 * Generic callback whose single method, process, takes a value of BigDecimal type T.
 */
package kd.scm.pds.common.sdk;

import java.math.BigDecimal;

public interface SdkParentTestService<T extends BigDecimal>{
    void process(T t);
}
