// Stand-in for the host platform: org service interface.
package kd.bos.org.api;

import java.util.List;

public interface IOrgService {

    List<Long> getAllOrgByViewNumber(String viewNumber, boolean includeDisabled);
}
