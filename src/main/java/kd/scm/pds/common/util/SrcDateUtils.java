/*
 * Date arithmetic and formatting helpers for sourcing documents. The add-by methods shift a date
 * by hours, seconds or milliseconds through a Calendar and pass a null date through unchanged.
 * calculateDateTimes builds on addDateBySeconds to keep a start date, an end date and a day-count
 * field on a DynamicObject consistent after one of them changes. Differences between dates are
 * reported either as hours with two decimals or, through convertTimes2String, as localized day,
 * hour, minute and second text. Current date and time come from TimeServiceHelper.now(), and the
 * working-day check loads the organization's work calendar for a single day and inspects the
 * returned rows.
 */
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.assistant.plugin.basedata.WorkCalendarLoadService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description:平台日期类相关操作工具
 */
@SdkPublic
public class SrcDateUtils {

    /**
     * 自定义的加多少/减多少小时的时间进行返回
     */
    public static Date addDateByHours(Date date, int hour) {

        // A null date is returned as null rather than shifted; a negative hour count moves the
        // date backwards.
        if (date == null) {
            return null;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.HOUR, hour);
        date = cal.getTime();
        cal = null;

        return date;
    }

    /**
     * 自定义的加多少/减多少秒的时间进行返回
     */
    public static Date addDateBySeconds(Date date, int seconds) {

        // Null passes through unchanged and negative seconds move the date earlier, so
        // calculateDateTimes can end up writing null into a date field when its base date is null.
        if (date == null) {
            return null;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.SECOND, seconds);
        date = cal.getTime();
        cal = null;

        return date;
    }

    /**
     * 自定义的加多少/减多少毫秒的时间进行返回
     */
    public static Date addDateByMilliSeconds(Date date, int millisecond) {

        // Same pattern as the hour and second variants, at millisecond granularity; null in gives
        // null out.
        if (date == null) {
            return null;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MILLISECOND, millisecond);
        date = cal.getTime();
        cal = null;

        return date;
    }

    /**
     * getDateDiffer:计算两个日期之间的天、时、分、秒.<br/>
     *
     * @param beginDate 开始日期
     * @param endDate   结束日期
     */
    public static String getDateDiffer(Date beginDate, Date endDate) {
        // The result is the milliseconds from beginDate to endDate. A zero or negative difference
        // gives an empty string from convertTimes2String, and a null argument throws
        // NullPointerException.
        long diff = endDate.getTime() - beginDate.getTime();
        return convertTimes2String(diff);
    }

    /**
     * 计算2个时间间隔的小时数
     *
     * @param beginDate 开始时间
     * @param endDate   结束时间
     * @return 小时数
     */
    public static BigDecimal getDateDifferHours(Date beginDate, Date endDate) {
        // This is one hour in milliseconds. The difference is divided at two decimals with
        // HALF_DOWN, so 5,400,000 ms (90 minutes) gives 1.50, and an end before the start gives a
        // negative value.
        long nh = 1000 * 60 * 60;
        long diff = endDate.getTime() - beginDate.getTime();
        return new BigDecimal(diff).divide(new BigDecimal(nh), 2, RoundingMode.HALF_DOWN);
    }


    /**
     * 根据日期和天数，计算出日期。 主要用于在系统当前日期上加减制定的天数，获得时间。
     *
     * @param now       系统时间
     * @param offsetDay 相对天数
     * @return 配置天数后的系统时间
     */
    public static final Date getDateByOffsetDay(Date now, int offsetDay) {
        final Calendar calendar = Calendar.getInstance();
        // clear() is followed by setTime(), which recomputes every field from the date, so the
        // result keeps the time of day of now. Adding to DAY_OF_MONTH rolls over into later months
        // and years: 30 January plus 3 days is 2 February.
        calendar.clear();
        calendar.setTime(now);
        calendar.add(Calendar.DAY_OF_MONTH, offsetDay);
        return calendar.getTime();
    }

    /**
     * 获取最小日期
     *
     * @return 最小日期
     */
    public static Date getMinDate() {
        return DateUtil.string2date("1970-12-31", "yyyy-MM-dd");
    }

    /**
     * This is the fixed upper bound that pairs with getMinDate and is parsed with the same
     * yyyy-MM-dd pattern.
     */
    public static Date getMaxDate() {
        return DateUtil.string2date("2099-12-31", "yyyy-MM-dd");
    }

    /**
     * 获取当前日期
     *
     * @return 当前日期
     */
    public static Date getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting the server time to yyyy-MM-dd and parsing it back drops the time of day, so
        // only the calendar date survives.
        return DateUtil.string2date(sdf.format(TimeServiceHelper.now()), "yyyy-MM-dd");
    }

    /**
     * 获取当前日期和时间
     *
     * @return 当前日期和时间
     */
    public static String getCurrentDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(TimeServiceHelper.now());
    }

    /**
     * 根据开始日期、截止日期和工期联动计算
     * 1.修改开始日期时，按开始日期和工期计算截止日期，或按起止日期计算工期
     * 2.修改截止日期时，按截止日期和工期计算开始日期，或按起止日期计算工期
     * 3.修改工期时，按开始日期加工期得到截止日期，开始日期为空时按截止日期减工期得到开始日期
     *
     * @param changeField 当前变化的日期、工期字段
     * @param obj         实体对象
     * @param beginField  开始时间的实体字段
     * @param endField    结束时间的实体字段
     * @param daysField   工期的实体字段
     */
    public static void calculateDateTimes(String changeField, DynamicObject obj, String beginField, String endField,
                                          String daysField) {
        // Durations are stored in days and applied in whole seconds. days × 86400 is truncated by
        // intValue, so 1.5 days becomes 129,600 seconds. The days field must be non-null whenever
        // a branch that multiplies it is reached.
        BigDecimal secondsPerDay = new BigDecimal(86400); //每天有86400秒
        BigDecimal millisecond = new BigDecimal(1000); //每秒1000毫秒
        Date beginDate = obj.getDate(beginField);
        Date endDate = obj.getDate(endField);
        BigDecimal days = obj.getBigDecimal(daysField);
        // 修改的开始日期，按开始日期和工期加截止日期
        if (changeField.equals(beginField)) {
            // Clearing the start while an end exists clears the end too. If both dates are null,
            // the later branches still run and a positive duration writes null into the end
            // through addDateBySeconds.
            if (null == beginDate && null != endDate) { //清空开始日期，截止日期也清空
                obj.set(endField, null);
            } else if (null != endDate && !beginDate.before(endDate)) { //截止日期早于开始日期
                obj.set(endField, addDateBySeconds(beginDate, days.multiply(secondsPerDay).intValue())); // 结束日期按照开始时间+工期计算
            } else if (days.compareTo(BigDecimal.ZERO) > 0) { // 工期有值则加工期
                obj.set(endField, addDateBySeconds(beginDate, days.multiply(secondsPerDay).intValue())); // 结束日期按照开始时间+工期计算
            } else if (null != endDate) { //计算工期
                // With no positive duration but both dates present, the duration is derived
                // instead. For example, 2 Jan 08:00 to 3 Jan 20:00 is 129,600,000 ms; divided by
                // 1000 that is 129,600 s, and divided by 86400 it is 1.50 days (two decimals,
                // HALF_DOWN).
                obj.set(daysField, new BigDecimal(endDate.getTime() - beginDate.getTime()).divide(millisecond).divide(secondsPerDay, 2, RoundingMode.HALF_DOWN));
            }
            // 修改的截止日期，按截止日期和工期减开始日期
        } else if (changeField.equals(endField)) {
            // This mirrors the start-date branch. Clearing the end clears the start, and an end on
            // or before the start pulls the start back by the duration. Otherwise a positive
            // duration or, failing that, the two dates decide which field is written.
            if (null == endDate && null != beginDate) { //清空截止日期，开始日期也清空
                obj.set(beginField, null);
            } else if (null != beginDate && !beginDate.before(endDate)) { //截止日期早于开始日期
                obj.set(beginField, addDateBySeconds(endDate, 0 - days.multiply(secondsPerDay).intValue())); // 开始日期按照截止时间-工期计算
            } else if (days.compareTo(BigDecimal.ZERO) > 0) { // 工期有值则减工期
                obj.set(beginField, addDateBySeconds(endDate, 0 - days.multiply(secondsPerDay).intValue())); // 开始日期按照截止时间-工期计算
            } else if (null != beginDate) { //计算工期
                obj.set(daysField, new BigDecimal(endDate.getTime() - beginDate.getTime()).divide(millisecond).divide(secondsPerDay, 2, RoundingMode.HALF_DOWN));
            }
            //修改的工期
        } else if (changeField.equals(daysField)) {
            // A new duration is applied forward from the start when one exists. Only when there is
            // no start is the start derived backwards from the end, and with neither date set
            // nothing changes.
            if (null != beginDate) {
                obj.set(endField, addDateBySeconds(beginDate, days.multiply(secondsPerDay).intValue())); // 结束日期按照开始时间+工期计算
            } else if (null != endDate) {
                obj.set(beginField, addDateBySeconds(endDate, 0 - days.multiply(secondsPerDay).intValue())); // 开始日期按照截止时间-工期计算
            }
        }
    }

    /**
     * 根据项目配置的数据调查月份（未配置时取默认值），计算历史数据查询的起始日期
     *
     * @param context 扩展插件上下文
     * @return 历史数据查询的起始日期
     */
    public static Date getQueryHistoryDate(ExtPluginContext context) {
        // Reads the project's survey-month count from src_project_base by the project's primary
        // key. A stored 0 falls back to the value from PdsDefaultConfigUtil, with 24 passed as the
        // default.
        QFilter projectFilter = new QFilter("id", "=", context.getProjectObj().getPkValue());
        DynamicObject baseObj = QueryServiceHelper.queryOne("src_project_base", "monthnum", projectFilter.toArray());
        int monthnum = baseObj.getInt("monthnum"); //数据调查月份
        if (monthnum == 0) {
            monthnum = Integer.parseInt(PdsDefaultConfigUtil.getDefaultValue(baseObj, "src_project", "src_project_base",
                    "monthnum", 24).toString());
        }
        // Months are approximated as 30 days, so 24 months moves the current server time back 720
        // days.
        return getDateByOffsetDay(TimeServiceHelper.now(), -monthnum * 30);
    }

    /**
     * 将时间差，转为xx天xx小时xx分钟xx秒、天、小时、分钟、秒
     *
     * @param times 毫秒数
     * @return 文字
     */
    public static String convertTimes2String(long times) {
        // Zero yields an empty string. So does any span under 500 ms, because seconds are rounded
        // and every zero unit is omitted.
        if (times == 0) {
            return "";
        }
        long nd = 1000 * 24 * 60 * 60;
        long nh = 1000 * 60 * 60;
        long nm = 1000 * 60;
        long ns = 1000;
        // Each unit takes the remainder of the larger one. For example, 90,061,500 ms is 1 day,
        // leaving 3,661,500 ms, which is 1 hour, leaving 61,500 ms, which is 1 minute, leaving
        // 1,500 ms, which rounds to 2 seconds; the result is 1天1小时1分钟2秒, with the units localized
        // through ResManager.
        long day = times / nd;
        long hours = (times % nd) / nh;
        long min = (times % nd) % nh / nm;
        // Seconds are rounded but not carried, so a remainder of 59,600 ms prints as 60 seconds
        // rather than as an extra minute.
        long sec = Math.round((double) ((times % nd) % nh % nm) / ns);
        StringBuilder sb = new StringBuilder();
        if (day > 0) {
            sb.append(day).append(ResManager.loadKDString("天", "SrcDateUtils_2", "scm-pds-common"));
        }
        if (hours > 0) {
            sb.append(hours).append(ResManager.loadKDString("小时", "SrcDateUtils_3", "scm-pds-common"));
        }
        if (min > 0) {
            sb.append(min).append(ResManager.loadKDString("分钟", "SrcDateUtils_4", "scm-pds-common"));
        }
        if (sec > 0) {
            sb.append(sec).append(ResManager.loadKDString("秒", "SrcDateUtils_5", "scm-pds-common"));
        }
        return sb.toString();
    }

    /**
     * 判断当前时间在截止时间（精确到天）之前
     *
     * @param currentDate
     * @param dateTo
     * @return
     */
    public static boolean isBeforeDateTo(Date currentDate, Date dateTo) {
        // The deadline is extended by 24 hours, so for a dateTo at midnight any moment during that
        // day still counts. The method returns true only for a time strictly before dateTo plus 24
        // hours.
        return currentDate.before(SrcDateUtils.addDateByHours(dateTo, 24));
    }

    /**
     * 获取工作日集合
     *
     * @param orgId
     * @param dateFrom
     * @param dateTo
     */
    public static List<Map<String, String>> getWorkCalendarList(long orgId, Date dateFrom, Date dateTo) {
        Map<String, String> orgMap = new HashMap<>(1);
        // The calendar service is keyed by the organization id as a string under "org" and takes
        // both bounds as yyyy-MM-dd text, so times of day are ignored.
        orgMap.put("org", String.valueOf(orgId));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        List<Map<String, String>> workCalendarList =
                WorkCalendarLoadService.loadWorkCalendar(orgMap, dateFormat.format(dateFrom), dateFormat.format(dateTo));
        return workCalendarList;
    }

    /**
     * 判断是否为工作日
     *
     * @param orgId
     * @param currentDate
     * @return
     */
    public static boolean isWorkDay(long orgId, Date currentDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String currentDateStr = dateFormat.format(currentDate);
        // Loads the calendar for the single day and returns true only for a row whose workDate
        // matches the same yyyy-MM-dd text and whose dateType is "1"; an empty result gives false.
        List<Map<String, String>> workCalendarList = getWorkCalendarList(orgId, currentDate, currentDate);
        for (Map<String, String> workCalendar : workCalendarList) {
            if (currentDateStr.equals(workCalendar.get("workDate")) && "1".equals(workCalendar.get("dateType"))) {
                return true;
            }
        }
        return false;
    }
}
