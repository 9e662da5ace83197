package de.mibetix.reportsnew;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The rows of one data set in the order read, each a map of lower-case column label to value.
 */
public class DataMap extends ArrayList<DataMap.Row> {

	public static class Row extends HashMap<String, Object> {

		/**
		 * The number in the column, or 0 for null, as ResultSet.getInt gives it.
		 */
		public int getInt(String column) {
			Object value = get(column);
			return value == null ? 0 : ((Number) value).intValue();
		}

		/**
		 * The number in the column, or 0 for null, as ResultSet.getDouble gives it.
		 */
		public double getDouble(String column) {
			Object value = get(column);
			return value == null ? 0.0 : ((Number) value).doubleValue();
		}
	}
}
