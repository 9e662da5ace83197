// Stand-in for the host framework's DoubleUtils: division and multiplication rounded half up to a
// unit (100 rounds to two decimals).
package net.spa.tools;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DoubleUtils {
	public static double divide(double value, double divisor, long unit) {
		return round(BigDecimal.valueOf(value).divide(BigDecimal.valueOf(divisor), 10, RoundingMode.HALF_UP), unit);
	}

	public static double multiply(double value, double factor, long unit) {
		return round(BigDecimal.valueOf(value).multiply(BigDecimal.valueOf(factor)), unit);
	}

	private static double round(BigDecimal value, long unit) {
		return value.multiply(BigDecimal.valueOf(unit)).setScale(0, RoundingMode.HALF_UP).doubleValue() / unit;
	}
}
