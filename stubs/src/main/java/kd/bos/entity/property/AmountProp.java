// Stand-in for the host platform: amount field (a decimal field rounded by the currency's amount precision).
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
