// Stand-in for the maker's scm common module: records an exception trace (logged through the host logger).
package kd.scm.common.store;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SRMStoreExceptionTraceHelper {

    private static final Log log = LogFactory.getLog(SRMStoreExceptionTraceHelper.class);

    public static void saveExceptionData(Exception e) {
        log.error("SRM exception trace: " + e.getMessage(), e);
    }
}
