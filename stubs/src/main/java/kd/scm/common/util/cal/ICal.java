// Stand-in for the maker's scm common module: recalculation of an entry row after one of its fields changed.
package kd.scm.common.util.cal;

import kd.bos.entity.datamodel.IDataModel;

public interface ICal {

    void proChanged(IDataModel model, String entryKey, String propertyName);
}
