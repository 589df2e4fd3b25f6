/*
 * Base class for the tests. Before each test it resets every static store, view session, cache,
 * service helper and parameter table they use, so nothing saved or set by one test reaches the
 * next. Subclasses then build records with create, save and saved, and register extension plug-ins
 * as audited, enabled "pds_extplugin" rows.
 */
package kd.scm.pds.common.testsupport;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.store.MemoryStore;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.scm.pds.common.entity.PdsObjectPools;

/** Base of the tests: each test starts on an empty store, no open views, empty caches and pools. */
public abstract class StandInTest {

    @BeforeEach
    void resetStandIns() throws Exception {
        MemoryStore.clear();
        SessionManager.getCurrent().clear();
        CacheFactory.clear();
        AppCache.clear();
        AttachmentServiceHelper.clear();
        MessageCenterServiceHelper.clear();
        kd.bos.servicehelper.basedata.BaseDataServiceHelper.clear();
        kd.bos.servicehelper.org.OrgUnitServiceHelper.clear();
        kd.bos.servicehelper.permission.PermissionServiceHelper.clear();
        kd.scm.common.util.ParamUtil.clear();
        // Unlike the clears around it, this sets a flag, so every test starts with the old message
        // config switched on.
        kd.scm.common.util.ApiConfigUtil.setOldMsgConfig(true);
        kd.bos.servicehelper.coderule.CodeRuleServiceHelper.clear();
        kd.bos.servicehelper.operation.OperationServiceHelper.getExecuted().clear();
        // Drops any fixed time a test set, and then the request context.
        kd.bos.servicehelper.TimeServiceHelper.setNow(null);
        RequestContext.set(null);
        // POOL is private, so reflection opens it and empties the map; a renamed field makes
        // getDeclaredField throw and fails every test.
        Field pool = PdsObjectPools.class.getDeclaredField("POOL");
        pool.setAccessible(true);
        ((Map<?, ?>) pool.get(null)).clear();
    }

    /** A new object of the entity with the given header values ("a", 1, "b", 2 ...), not saved. */
    protected static DynamicObject create(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Keys and values are read in pairs: an odd-length array throws
        // ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
        // ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }

    /** Saves the object into the store and returns it with its ids. */
    protected static DynamicObject save(DynamicObject obj) {
        // Wraps the object in a one-element array and returns element 0 of the saved result.
        return SaveServiceHelper.save(new DynamicObject[] {obj})[0];
    }

    /** Creates and saves an object of the entity with the given header values. */
    protected static DynamicObject saved(String entity, Object... keyValues) {
        return save(create(entity, keyValues));
    }

    /** Registers the handler class under the extension number, enabled and audited, at the given order. */
    protected static void register(String number, Class<?> handler, int order) {
        // Status "C" and enable "1" are stored as given, alongside the class name and order.
        saved("pds_extplugin", "number", number, "pluginname", handler.getName(), "order", order, "status", "C",
                "enable", "1");
    }

    /** Registers the handler class under the extension number at order 1. */
    protected static void register(String number, Class<?> handler) {
        register(number, handler, 1);
    }
}
