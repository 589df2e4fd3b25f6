package kd.scm.pds.common.dataresolve;

/**
 * PDS 查询 / 结果取值模块共享的数据类型常量（dataType 字符串码表）。
 *
 * <p>0=单行文本 1=整数 2=Long 3=数值 5=日期 7=布尔 8=基础资料 9=枚举 A=动态枚举。
 *
 * <p><b>线程安全</b>：本类只含 static final String 常量，无可变状态。
 */
public final class PdsDataTypeConstant {

    /**
     * Codes are strings compared with equals or switch. The letter "A" stands beside the digit
     * codes, and "4" and "6" have no constant here.
     */
    private PdsDataTypeConstant() {
        /* 工具类，禁止实例化。 */
    }

    /** 单行文本。 */
    public static final String DT_TEXT = "0";

    /** 整数。 */
    public static final String DT_INTEGER = "1";

    /** Long（取值为 0 小数位的 BigDecimal）。 */
    public static final String DT_LONG = "2";

    /** 数值。 */
    public static final String DT_DECIMAL = "3";

    /** 日期。 */
    public static final String DT_DATE = "5";

    /** 布尔。 */
    public static final String DT_BOOLEAN = "7";

    /** 基础资料。 */
    public static final String DT_BASEDATA = "8";

    /** 枚举（ComboProp 静态枚举）。 */
    public static final String DT_COMBO = "9";

    /** 动态枚举（不同于 {@link #DT_COMBO} 静态枚举）。 */
    public static final String DT_COMBO_DYNAMIC = "A";
}
