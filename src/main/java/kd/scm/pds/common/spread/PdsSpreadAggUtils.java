/*
 * Aggregates numeric values over a contiguous range of row keys and formats the result as text.
 * computeAgg and computeAggExtra each build a lookup key from the context's group key, separator
 * and row key, and pass a value extractor to aggregate. aggregate walks the range, skips missing
 * or non-numeric values, and uses resolveAggResult to pick sum, average, max, min or count.
 * formatAgg turns the double into text and keeps a per-thread cache of DecimalFormat instances,
 * because DecimalFormat is not thread-safe.
 */
package kd.scm.pds.common.spread;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PdsSpreadAggUtils {

	private PdsSpreadAggUtils() {
	}

	/**
	 * Each thread has its own pattern-to-format map, and no entry is ever removed, so each
	 * distinct pattern stays cached for the life of the thread.
	 */
	private static final ThreadLocal<Map<String, DecimalFormat>> FORMAT_CACHE = ThreadLocal.withInitial(HashMap::new);

	static DecimalFormat getFormat(String pattern) {
		return FORMAT_CACHE.get().computeIfAbsent(pattern, DecimalFormat::new);
	}

	public static class AggContext {
		private final List<String> rowKeys;
		private final String groupKey;
		private final int startData;
		private final int endData;
		private final String sep;
		private final String aggType;

		public AggContext(List<String> rowKeys, String groupKey, int startData, int endData,
				String sep, String aggType) {
			this.rowKeys = rowKeys;
			this.groupKey = groupKey;
			this.startData = startData;
			this.endData = endData;
			this.sep = sep;
			this.aggType = aggType;
		}

		public List<String> getRowKeys() { return rowKeys; }
		public String getGroupKey() { return groupKey; }
		public int getStartData() { return startData; }
		public int getEndData() { return endData; }
		public String getSep() { return sep; }
		public String getAggType() { return aggType; }
	}

	@FunctionalInterface
	private interface ValueExtractor {
		Double extract(String rowKey);
	}

	public static double computeAgg(AggContext ctx, Map<String, Map<String, Object>> dataIndex,
			String detailKey, String valueKey) {
		return aggregate(ctx, rowKey -> {
			// The key joins group, row and detail with sep, so "G1", "R2" and "D3" with "#" give
			// "G1#R2#D3"; an absent row counts as no value.
			Map<String, Object> row = dataIndex.get(ctx.groupKey + ctx.sep + rowKey + ctx.sep + detailKey);
			return row != null ? parseDouble(row.get(valueKey)) : null;
		});
	}

	public static double computeAggExtra(AggContext ctx, Map<String, Map<String, Object>> groupIndex,
			String fieldKey) {
		return aggregate(ctx, rowKey -> {
			// Same as computeAgg but with a two-part key: "G1" and "R2" with "#" give "G1#R2".
			Map<String, Object> row = groupIndex.get(ctx.groupKey + ctx.sep + rowKey);
			return row != null ? parseDouble(row.get(fieldKey)) : null;
		});
	}

	private static double aggregate(AggContext ctx, ValueExtractor extractor) {
		double sum = 0.0;
		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;
		int cnt = 0;

		// The range includes endData and is clamped to the list size, so an endData past the end
		// stops at the last row, and a startData past the end runs no iterations.
		for (int i = ctx.startData; i <= ctx.endData && i < ctx.rowKeys.size(); i++) {
			Double v = extractor.extract(ctx.rowKeys.get(i));
			if (v != null) {
				sum += v;
				if (v > max) { max = v; }
				if (v < min) { min = v; }
				cnt++;
			}
		}
		// When no value is usable, every aggregation type returns 0, including count and min.
		// Example: values 2, "x" and 5 give sum 7 and cnt 2, so the average is 3.5.
		if (cnt == 0) { return 0.0; }

		return resolveAggResult(ctx.aggType, sum, cnt, max, min);
	}

	private static Double parseDouble(Object value) {
		if (value == null) { return null; }
		// Any text that is not a number, such as "abc" or "", becomes null and is skipped rather
		// than counted as zero.
		try { return Double.parseDouble(value.toString()); }
		catch (NumberFormatException ignored) { return null; }
	}

	// aggregation types: 3 = average, 4 = max, 5 = min, 6 = count, otherwise sum
	private static double resolveAggResult(String aggType, double sum, int cnt, double max, double min) {
		if (aggType == null) { return sum; }
		switch (aggType) {
			case "3": return sum / cnt;
			case "4": return max;
			case "5": return min;
			case "6": return cnt;
			default:  return sum;
		}
	}

	public static String formatAgg(double val, String format) {
		if (PdsSpreadHelper.isNotBlank(format)) {
			// An invalid pattern throws when the format is created; that exception is swallowed
			// and the fallback below is used instead.
			try { return getFormat(format.trim()).format(val); } catch (Exception ignored) { }
		}
		// Fallback: a value within 1e-9 of a whole number prints with no decimals (3.0000000001
		// gives "3"), and any other value prints with two (3.456 gives "3.46"); NaN and infinity
		// always take the two-decimal branch.
		if (!Double.isInfinite(val) && !Double.isNaN(val) && Math.abs(val - Math.round(val)) < 1e-9) {
			return String.valueOf(Math.round(val));
		} else {
			return String.format("%.2f", val);
		}
	}
}
