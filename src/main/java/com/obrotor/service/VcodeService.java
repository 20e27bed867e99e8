/*
 * Contract for an order-availability check that notifies receivers, plus two data-maintenance
 * calls.
 */
package com.obrotor.service;

public interface VcodeService {
	/**
	 * 是否自动下单
	 */
	int task();

	int updDataVcode();

	int addDataSale();
}
