// Stand-in for the maker's pbd module: risk monitoring service contract.
package kd.scm.pbd.service;

import java.util.Map;

public interface PbdMonitorMService {

    /** Runs a monitoring scheme over the row found by a field value; returns {"resultId": pk} or {"error": text}. */
    Map<String, Object> executeMonitorByQuery(Map<String, Object> query);
}
