package com.obrotor.dao;

import java.util.List;

/**
 * 验证码数据
 */
public interface VcodeDao {

	/**
	 * 获取可用验证码
	 */
	List findVcode();
	
	/**
	 * 添加验证码统计
	 */
	int updDataVcode();
	
	/**
	 * 添加取验证码统计
	 */
	int addDataSale();
}
