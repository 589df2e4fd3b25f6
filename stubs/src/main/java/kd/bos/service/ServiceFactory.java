// Stand-in for the host platform: service lookup; the org service answers from OrgUnitServiceHelper's structures.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.org.api.IOrgService;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(IOrgService.class, (IOrgService) (viewNumber, includeDisabled) -> OrgUnitServiceHelper.getOrgsOfView(viewNumber));
    }

    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new IllegalStateException("no service registered for " + type.getName());
        }
        return type.cast(service);
    }
}
