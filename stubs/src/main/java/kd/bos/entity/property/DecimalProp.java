// Stand-in for the host platform: decimal field (BigDecimal, default zero) with a scale.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DecimalProp extends DynamicSimpleProperty {

    private int scale = 10;

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
        setDefaultValue(BigDecimal.ZERO);
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
