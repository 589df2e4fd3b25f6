// Stand-in for the host platform: contract of one property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    boolean isDbIgnore();

    String getAlias();
}
