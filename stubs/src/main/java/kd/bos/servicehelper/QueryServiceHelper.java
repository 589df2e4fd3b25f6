// Stand-in for the host platform: flat queries over the in-memory store (rows keyed by the selected names).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.MemoryStore;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return MemoryStore.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return MemoryStore.query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        return MemoryStore.query(entityName, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = MemoryStore.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemoryStore.select(entityName, filters, null).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return MemoryStore.find(entityName, pk) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        DynamicObjectCollection rows = MemoryStore.query(entityName, selectFields, filters, orderBy, -1);
        List<Row> out = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> values = new HashMap<>();
            for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                values.put(p.getName(), row.get(p.getName()));
            }
            out.add(new Row(values));
        }
        return new DataSet(out);
    }
}
