// Stand-in for the host platform: contract of an entity type (name, properties, primary key).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();

    Object createInstance();

    IDataEntityType getParent();
}
