/*
 * Maps target field names to source field names by case-insensitive longest prefix; leftMatch
 * sorts the sources once and asks pickLongestPrefix for each target.
 */
package kd.scm.pds.common.datasource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * 字段映射匹配工具（前缀匹配）<br>
 *
 * <p>源字段（忽略大小写）是目标字段的前缀即命中，多个命中时取最长者。
 * 例 customer1 ← customer（customer1 以 customer 开头）。</p>
 */
@SdkPublic
public final class PdsFieldMatchUtils {

    private PdsFieldMatchUtils() {}

    /**
     * 目标字段 -> 源字段 的前缀匹配映射。源字段是目标字段的前缀时为候选，取其中最长的那个；精确匹配必为最长。
     *
     * @param targetFields 目标字段名
     * @param sourceFields 源字段名
     * @return 目标字段 -> 命中的源字段（最长前缀；无命中的目标字段不入 map）
     */
    public static Map<String, String> leftMatch(List<String> targetFields, List<String> sourceFields) {
        Map<String, String> result = new HashMap<String, String>(16);
        if (targetFields == null || targetFields.isEmpty() || sourceFields == null || sourceFields.isEmpty()) {
            return result;
        }
        // 源字段按长度降序，首个命中即最长匹配
        List<String> sortedSrc = new ArrayList<String>(sourceFields);
        // Null entries sort as length 0. List.sort is stable, so sources of equal length keep
        // their input order and the earlier one wins a tie.
        sortedSrc.sort((a, b) -> Integer.compare(b == null ? 0 : b.length(), a == null ? 0 : a.length()));
        for (String tgt : targetFields) {
            if (tgt == null || tgt.isEmpty()) {
                continue;
            }
            String hit = pickLongestPrefix(tgt, sortedSrc);
            if (hit != null) {
                // For targets Customer1 and amount with sources cust and customer, Customer1 maps
                // to customer and amount is left out; a duplicate target just rewrites the same
                // entry.
                result.put(tgt, hit);
            }
        }
        return result;
    }

    /**
     * 在已按长度降序的候选里，挑出作为 field 前缀的最长候选（忽略大小写；精确匹配亦命中）。
     * 由于按长度降序，首个命中即最长。
     *
     * @param field 目标字段名
     * @param sortedDescCandidates 源字段名，长度降序
     * @return 命中的源字段名，无命中返回 null
     */
    public static String pickLongestPrefix(String field, List<String> sortedDescCandidates) {
        if (field == null || field.isEmpty() || sortedDescCandidates == null) {
            return null;
        }
        // Locale.ROOT keeps lowercasing independent of the server locale; the returned value is
        // the candidate in its own spelling, not lowercased.
        String lower = field.toLowerCase(Locale.ROOT);
        for (String cand : sortedDescCandidates) {
            if (cand == null || cand.isEmpty()) {
                continue;
            }
            // 精确相等（忽略大小写），否则源字段是目标字段的前缀即命中
            if (cand.equalsIgnoreCase(field) || lower.startsWith(cand.toLowerCase(Locale.ROOT))) {
                return cand;
            }
        }
        return null;
    }
}
