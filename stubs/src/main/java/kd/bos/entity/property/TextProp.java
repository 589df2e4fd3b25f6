// Stand-in for the host platform: text field; a multi-language text field holds a LocaleString.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TextProp extends DynamicSimpleProperty {

    private final boolean localeText;

    public TextProp() {
        this(false);
    }

    public TextProp(boolean localeText) {
        this.localeText = localeText;
        setPropertyType(localeText ? LocaleString.class : String.class);
        setDefaultValue(localeText ? null : "");
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return localeText ? new LocaleString() : getDefaultValue();
    }

    @Override
    public Object normalizeValue(Object value) {
        if (localeText && value != null && !(value instanceof LocaleString)) {
            return new LocaleString(value.toString());
        }
        return value;
    }
}
