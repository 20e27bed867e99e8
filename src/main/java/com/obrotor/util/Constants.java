/*
 * Holds a shared public array of six fixed string values, read statically.
 */
package com.obrotor.util;

public class Constants {

	public final static String[] tusers = { "13800000000", "13800000001", "13800000002", "13800000003", "13800000004",
			"13800000005" };

}
