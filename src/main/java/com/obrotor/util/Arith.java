/*
 * Rounds a double half-up through its decimal string, so 2.675 to two places gives 2.68.
 */
package com.obrotor.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数值计算
 */
public class Arith {

	/**
	 * 四舍五入到scale位小数
	 */
	public static double round(double v, int scale) {
		return new BigDecimal(Double.toString(v)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}
}
