// Stand-in for the host platform: price field (a decimal field rounded by the currency's price precision).
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
}
