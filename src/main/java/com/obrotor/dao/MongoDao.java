package com.obrotor.dao;

/**
 * MongoDB数据
 */
public interface MongoDao {

	/**
	 * 获取昨日活跃用户量
	 */
	int findPlayLively(String channel);
}
