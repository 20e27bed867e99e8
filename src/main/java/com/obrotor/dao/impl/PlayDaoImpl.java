/*
 * Counts yesterday's users and orders per channel in MySQL through JdbcTemplate, and writes one
 * report row per channel. Every query takes its window from CURDATE()-interval 1 day, so results
 * follow the database's date, not the JVM's. findChannel gives the channels to report on, the find
 * methods give the counts for each, and findDataReportCount reports how many rows yesterday
 * already has. Errors in the count and channel queries are swallowed. Errors in addDataReport and
 * findDataReportCount reach the caller.
 */
package com.obrotor.dao.impl;

import com.obrotor.dao.PlayDao;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class PlayDaoImpl implements PlayDao {

	@Autowired
	private JdbcTemplate jdbcTemplate;
		
	/**
	 * 数据报表
	 * @param map
	 * map包含channel,live_user,new_user,pay_user,vip_user,pay_new_user,vip_new_user
	 */
	@Override
	public int addDataReport(Map map) {
		// rec_date is computed by the database as yesterday, so the map supplies only the channel
		// and the six counts, bound in the order of the column list.
		String sql = "insert into zy_play.t_data_report(rec_date,channel,live_user,new_user,pay_user,vip_user,pay_new_user,vip_new_user) values(curdate()-interval 1 day,?,?,?,?,?,?,?)";
		// A key missing from the map makes map.get return null, which is bound as SQL NULL.
		Object[] args = new Object[]{map.get("channel"),map.get("live_user"),map.get("new_user"),map.get("pay_user"),map.get("vip_user"),map.get("pay_new_user"),map.get("vip_new_user")};
		// A failure is not caught, so the transaction rolls back the whole report.
		return jdbcTemplate.update(sql,args);
	}
	
	/**
	 * 获取昨日的新增用户量
	 */
	@Override
	public int findNewUser(String channel) {
		// BETWEEN includes both ends, so the window runs from yesterday 00:00 up to and including
		// today 00:00.
		String sql = "select count(distinct uuid) from zy_play.t_user where created_tm between curdate()-interval 1 day and curdate() and channel=?";
		Object[] args = new Object[]{channel};
		int count = 0;
		try {
			// count stays 0 when the query throws.
			count = jdbcTemplate.queryForObject(sql, args,Integer.class);
		}catch(Exception ex){}
		return count;
	}
	
	/**
	 * 获取昨日的付费用户量
	 */
	@Override
	public int findPayUser(String channel) {
		String sql = "select count(distinct uuid) from zy_play.t_order where created_tm between curdate()-interval 1 day and curdate() and channel=?";
		Object[] args = new Object[]{channel};
		int count = 0;
		try {
			count = jdbcTemplate.queryForObject(sql, args,Integer.class);
		}catch(Exception ex){}
		return count;
	}
	
	/**
	 * 获取昨日的包月用户量
	 */
	@Override
	public int findVipUser(String channel) {
		// Same query as findPayUser, narrowed to orders with state = 1.
		String sql = "select count(distinct uuid) from zy_play.t_order where created_tm between curdate()-interval 1 day and curdate() and channel=? and state = 1";
		Object[] args = new Object[]{channel};
		int count = 0;
		try {
			count = jdbcTemplate.queryForObject(sql, args,Integer.class);
		}catch(Exception ex){}
		return count;
	}
	
	/**
	 * 获取昨日的新增付费用户量
	 */
	@Override
	public int findPayNewUser(String channel) {
		// The subquery keeps only uuids that also registered yesterday on the same channel, so
		// channel is bound twice, once for the outer query and once for the subquery.
		String sql = "select count(distinct uuid) from zy_play.t_order where created_tm between curdate()-interval 1 day and curdate() and channel=? and uuid in(select uuid from zy_play.t_user where created_tm between curdate()-interval 1 day and curdate() and channel=?)";
		Object[] args = new Object[]{channel,channel};
		int count = 0;
		try {
			count = jdbcTemplate.queryForObject(sql, args,Integer.class);
		}catch(Exception ex){}
		return count;
	}
	
	/**
	 * 获取昨日的新增包月用户量
	 */
	@Override
	public int findVipNewUser(String channel) {
		// Same as findPayNewUser with state = 1 added to the outer order filter.
		String sql = "select count(distinct uuid) from zy_play.t_order where created_tm between curdate()-interval 1 day and curdate() and channel=? and state = 1 and uuid in(select uuid from zy_play.t_user where created_tm between curdate()-interval 1 day and curdate() and channel=?)";
		Object[] args = new Object[]{channel,channel};
		int count = 0;
		try {
			count = jdbcTemplate.queryForObject(sql, args,Integer.class);
		}catch(Exception ex){}
		return count;
	}

	/**
	 * 获取昨日渠道
	 */
	@Override
	public List findChannel() {
		// Channels are taken from both new users and orders, so a channel with orders but no new
		// registrations yesterday is still found.
		String sql = "select distinct channel from zy_play.t_user where created_tm between curdate()-interval 1 day and curdate()";
		List list = null;
		try {
			list = jdbcTemplate.queryForList(sql);
		}catch(Exception ex){}
		
		String sql2 = "select distinct channel from zy_play.t_order where created_tm between curdate()-interval 1 day and curdate()";
		List list2 = null;
		try {
			list2 = jdbcTemplate.queryForList(sql2);
		}catch(Exception ex){}
		
		// If the first query failed, the second list is returned alone, and it is null when both
		// fail. The merged list is not de-duplicated, so a channel found in both tables appears
		// twice.
		if(list==null) return list2;
		if(list2!=null) list.addAll(list2);
		return list;
	}
	
	/**
	 * 存在报表记录数量
	 */
	@Override
	public int findDataReportCount() {
		String sql = "select count(0) from zy_play.t_data_report where rec_date = curdate()-interval 1 day";		
		// count(0) always yields exactly one row, so queryForObject returns a number, possibly 0.
		return jdbcTemplate.queryForObject(sql, Integer.class);
	}
	
	
}
