package com.obrotor.dao;

import java.util.List;
import java.util.Map;

/**
 * Each count here covers only the previous calendar day by the database's CURDATE(), and in
 * PlayDaoImpl a failed user count returns 0.
 */
public interface PlayDao {

	/**
	 * 存在报表记录数量
	 */
	int findDataReportCount();
	
	/**
	 * 数据报表
	 * @param map
	 * map包含channel,live_user,new_user,pay_user,vip_user,pay_new_user,vip_new_user
	 */
	int addDataReport(Map map);
	
	/**
	 * 获取昨日的新增用户量
	 */
	int findNewUser(String channel);
	
	/**
	 * 获取昨日的付费用户量
	 */
	int findPayUser(String channel);
	
	/**
	 * 获取昨日的包月用户量
	 */
	int findVipUser(String channel);
	
	/**
	 * 获取昨日的新增付费用户量
	 */
	int findPayNewUser(String channel);
	
	/**
	 * 获取昨日的新增包月用户量
	 */
	int findVipNewUser(String channel);
	
	
	/**
	 * 获取昨日渠道
	 */
	List findChannel();

}
