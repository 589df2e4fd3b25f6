/*
 * Arithmetic helpers for bid evaluation. Grouped rows are summed per key, the sums are ranked, and
 * each key is marked valid when its rank is within a limit. Other helpers round a value by a
 * unit's precision settings, test whether one number divides another, and compute population
 * variance and standard deviation of the bizamount field.
 */
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class PdsCalculateUtils {


    /**
     * 根据groups分组集合分组汇总数据等价于
     * SELECT groups,sum(rows[index]) AS value FROM rowlist WHERE id IN (SELECT id FROM groups[SELECT DISTINCT(suppler) AS suppler FROM rowlist]) GROUP BY suppler;
     *
     * @param groupMap
     * @param valueField
     * @return 汇总后的值
     */
    public static Map<String, BigDecimal> sumGroupMapValue(Map<String, List<DynamicObject>> groupMap, String valueField) {
        // An empty group sums to zero and still gets an entry.
        Map<String, BigDecimal> resultMap = new HashMap<>(groupMap.size());
        for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
            BigDecimal sumVaule = BigDecimal.ZERO;
            for (DynamicObject value : entry.getValue()) {
                sumVaule = sumVaule.add(value.getBigDecimal(valueField));
            }
            resultMap.put(entry.getKey(), sumVaule);
        }
        return resultMap;
    }

    /**
     * 排序groupMap集合并去重
     *
     * @param groupMap
     * @param isDescent
     * @return 排序后的唯一值
     */
    public static List<BigDecimal> sortGroupMapValue(Map<String, BigDecimal> groupMap, boolean isDescent) {
        List<BigDecimal> valueList = new LinkedList<>();
        for (Map.Entry<String, BigDecimal> entry : groupMap.entrySet()) {
            valueList.add(entry.getValue());
        }
        // distinct follows BigDecimal.equals, which compares scale, so 1.0 and 1.00 both stay;
        // sorting is ascending, and the reverse makes it descending.
        List<BigDecimal> sortedValueList = valueList.stream().distinct().sorted().collect(Collectors.toList());
        if (isDescent) {
            Collections.reverse(sortedValueList);
        }
        return sortedValueList;
    }

    /**
     * 根据排序后的值生成名次映射，名次从1开始
     *
     * @param sortedValueList
     * @return Map<名次, 值>
     */
    public static Map<Integer, BigDecimal> getRankMap(List<BigDecimal> sortedValueList) {
        // Position in the list becomes the rank, so [300, 200] gives {1=300, 2=200}.
        Map<Integer, BigDecimal> rankMap = new HashMap<>(sortedValueList.size());
        int rank = 1;
        for (BigDecimal value : sortedValueList) {
            rankMap.put(rank, value);
            rank++;
        }
        return rankMap;
    }

    /**
     * 按分组汇总值排名，名次不超过selectNum的标记为有效
     *
     * @param groupMap
     * @param valueField
     * @param isDescent
     * @param selectNum
     * @return Map<分组字段值, Map<rank/value/isvalid, 名次/汇总值/是否有效>>
     */
    public static Map<String, Map<String, Object>> getRankMapFromGroupMap(Map<String, List<DynamicObject>> groupMap, String valueField, boolean isDescent, int selectNum) {
        Map<String, Map<String, Object>> resultMap = new HashMap<>(groupMap.size());
        Map<String, BigDecimal> sumMap = PdsCalculateUtils.sumGroupMapValue(groupMap, valueField);
        // Because equal sums collapse into one sorted value, tied keys share a rank and the next
        // rank is not skipped.
        Map<Integer, BigDecimal> rankMap = PdsCalculateUtils.getRankMap(PdsCalculateUtils.sortGroupMapValue(sumMap, isDescent));
        for (Map.Entry<String, BigDecimal> sumEntry : sumMap.entrySet()) {
            for (Map.Entry<Integer, BigDecimal> rankEntry : rankMap.entrySet()) {
                // Matching uses compareTo, so scale is ignored. For example, descending with sums
                // A=300, B=200, C=300 gives ranks A=1, C=1, B=2; with selectNum 1, A and C are
                // marked "1" and B is marked "0".
                if (sumEntry.getValue().compareTo(rankEntry.getValue()) == 0) {
                    Map<String, Object> valueMap = new HashMap<>(2);
                    valueMap.put("rank", rankEntry.getKey());
                    valueMap.put("value", rankEntry.getValue());
                    if (rankEntry.getKey() <= selectNum) {
                        valueMap.put("isvalid", "1");
                    } else {
                        valueMap.put("isvalid", "0");
                    }
                    resultMap.put(sumEntry.getKey(), valueMap);
                    break;
                }
            }
        }
        return resultMap;
    }

    /**
     * 根据计量单位的转精度设置带精度数值
     * @param unitObj
     * @param oldValue
     */
    public static BigDecimal setScaleByUnit(DynamicObject unitObj, BigDecimal oldValue){
        // A zero input returns plain zero, so the unit's precision is not applied to it.
        if(BigDecimal.ZERO.compareTo(oldValue) == 0){
            return BigDecimal.ZERO;
        }
        int scale = unitObj.getInt("precision");
        String precisionAccount = unitObj.getString("precisionaccount");
        RoundingMode roundingMode;
        // Example with precision 2 and value 2.345: "2" (DOWN) gives 2.34, "3" (UP) gives 2.35,
        // and any other code rounds HALF_UP to 2.35.
        switch (precisionAccount){
            case"2":
                roundingMode = RoundingMode.DOWN;
                break;
            case"3":
                roundingMode = RoundingMode.UP;
                break;
            default:
                roundingMode = RoundingMode.HALF_UP;
                break;
        }
        return oldValue.setScale(scale, roundingMode);
    }
    /**
     * 判断num1对num2是否整除
     *
     * @param num1 被除数
     * @param num2 除数
     */
    public static boolean isMultiple(BigDecimal num1, BigDecimal num2) {
        // 检查除数是否为零
        if (num2.compareTo(BigDecimal.ZERO) == 0) {
            // 除数为零，无法整除
            return false;
        }

        // For example, 7.5 and 2.5 leave remainder 0 and give true, while 7 and 2 give false; a
        // zero dividend always gives true.
        try {
            // 尝试计算余数
            BigDecimal remainder = num1.remainder(num2);
            // 判断余数是否为零
            return remainder.compareTo(BigDecimal.ZERO) == 0;
        } catch (ArithmeticException e) {
            // 如果发生算术异常，计算商并检查是否有余数
            BigDecimal divided = num1.divide(num2, 10, RoundingMode.HALF_UP);
            // 检查除尽后的小数位数是否为零
            return divided.stripTrailingZeros().scale() <= 0;
        }
    }

    /**
     * 计算标准偏差
     * @param rows 数据
     * @param avgvalue 平均值
     * */
    public static BigDecimal calculateStandardDeviation(List<DynamicObject> rows,BigDecimal avgvalue) {
        BigDecimal variance = calculateVariance(rows,avgvalue);
        // The square root is taken in double, so the result carries only double precision rather
        // than the 10 decimal places of the variance.
        double stdDev = Math.sqrt(variance.doubleValue()); // 转换为 double 并计算平方根
        return BigDecimal.valueOf(stdDev);
    }

    /**
     * Computes the population variance of each row's bizamount around the given average, dividing
     * by the row count. For example, 10 and 20 with average 15 give (25 + 25) / 2 = 25, and the
     * standard deviation is 5. An empty list divides by zero and throws ArithmeticException.
     */
    public static BigDecimal calculateVariance(List<DynamicObject> rows,BigDecimal avgvalue) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            BigDecimal diff = row.getBigDecimal("bizamount").subtract(avgvalue);
            sum = sum.add(diff.multiply(diff));
        }
        return sum.divide(new BigDecimal(rows.size()), 10, RoundingMode.HALF_DOWN);
    }
}
