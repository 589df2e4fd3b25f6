// Stand-in for the host platform: the selected rows of a list (also the return data of a lookup list).
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    /** Distinct bill primary keys, in row order. */
    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray();
    }

    /** Entry row primary keys of rows that carry one, in row order. */
    public Object[] getEntryPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getEntryPrimaryKeyValue).filter(v -> v != null).toArray();
    }
}
