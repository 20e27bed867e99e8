/*
 * Reads verification-code settings and builds daily statistics in zy_affiliate. updDataVcode
 * groups today's t_vcode_log rows with state 3 by channel and code. For each group,
 * updDataVcodeChn looks up the code's sp_id and price, the channel's t_cp id, and the
 * t_vcode_channel price and rate. It then inserts or overwrites today's t_data_vcode row.
 * addDataSale appends yesterday's per-channel t_vcode_sale counts into t_data_sale.
 */
package com.obrotor.dao.impl;

import com.obrotor.dao.VcodeDao;
import com.obrotor.util.Arith;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * 验证码数据
 */
@Repository
public class VcodeDaoImpl implements VcodeDao {

	private static final Logger logger = Logger.getLogger(VcodeDaoImpl.class);
	
	@Autowired
	private JdbcTemplate jdbcTemplate;
	
	/**
	 * 获取可用验证码
	 */
	@Override
	public List findVcode() {
		// Only codes with state 0 are returned; on a query error the exception is logged and null
		// is returned.
		String sql = "SELECT id,vtype,sendno,sendmsg,replyno,replykey,getno,getkey,delno,delkey,surl,murl,vurl,mobile_key,vcode_key,sp_id FROM zy_affiliate.t_vcode WHERE state = 0";
		List list = null;
		try {
			list = jdbcTemplate.queryForList(sql);
		}catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
		return list;
	}
	
	/**
	 * 添加验证码统计
	 */
	@Override
	public int updDataVcode() {
		// Each call recounts the whole of today from created_tm >= CURDATE(), so the update branch
		// below replaces stored totals rather than adding to them.
		String sql = "SELECT channel,vcode_id,COUNT(0) nums FROM zy_affiliate.t_vcode_log WHERE created_tm>=CURDATE() AND state=3 GROUP BY channel,vcode_id";
		List list = null;
		try {
			list = jdbcTemplate.queryForList(sql);
		}catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
		
		int ret = 0;
		if(list==null||list.isEmpty()) return ret;
		for(int i=0;i<list.size();i++){
			Map map = (Map)list.get(i);
			// ret is overwritten on each pass, so the method returns the result for the last group
			// only.
			ret = updDataVcodeChn(map);
		}		
		return ret;
	}
	
	private int updDataVcodeChn(Map map){
		if(map==null||map.isEmpty()) return 0;
		String channel = (String)map.get("channel");
		// The cast needs vcode_id to arrive as an Integer or it throws out of updDataVcode. nums
		// is read through Number because a COUNT column may arrive as a Long.
		int vcodeId = (Integer)map.get("vcode_id");
		int nums = ((Number)map.get("nums")).intValue();

		String sql = "SELECT sp_id,price FROM zy_affiliate.t_vcode WHERE id = ? LIMIT 1";
		Object[] args = new Object[]{vcodeId};
		Map vc = null;
		try {
			// queryForMap throws when no row matches, so an unknown code leaves vc null and the
			// group is skipped with 0.
			vc = jdbcTemplate.queryForMap(sql, args);
		}catch(Exception ex){
			
		}
		if(vc==null) return 0;
		int spId = (Integer)vc.get("sp_id");
		
		String sql2 = "SELECT id FROM zy_affiliate.t_cp WHERE channel = ? LIMIT 1";
		Object[] args2 = new Object[]{channel};
		Map cp = null;
		try {
			cp = jdbcTemplate.queryForMap(sql2, args2);
		}catch(Exception ex){
			
		}
		// A channel with no t_cp row is skipped the same way.
		if(cp==null) return 0;
		int cpId = (Integer)cp.get("id");
		
		String sql3 = "SELECT count(0) FROM zy_affiliate.t_data_vcode WHERE rec_date=CURDATE() AND vcode_id = ? AND cp_id = ?";
		Object[] args3 = new Object[]{vcodeId,cpId};
		// A failure is not caught, so no second row is inserted; the next run counts again.
		int count = jdbcTemplate.queryForObject(sql3, args3, Integer.class);
		
		String sql5 = "SELECT id,price,crate FROM zy_affiliate.t_vcode_channel WHERE cp_id = ? AND vcode_id = ? AND state = 0 LIMIT 1";
		Object[] args5 = new Object[]{cpId,vcodeId};
		Map vcc = null;
		try {
			vcc = jdbcTemplate.queryForMap(sql5, args5);
		}catch(Exception ex){
			
		}	
		// Without a t_vcode_channel row in state 0 for this cp and code, nothing is written for
		// the group.
		if(vcc==null) return 0;
		double cprice = (Double)vcc.get("price");
		int crate = (Integer)vcc.get("crate");
		double sprice = (Double)vc.get("price");
		// b_fees is nums times the code's own price, passed to Arith.round with 2.
		double bfees = nums*sprice;
		bfees = Arith.round(bfees, 2);
		
		//扣除数量向下取整
		int cnums = (int)(nums*(crate/100.0));  
		cnums = nums - cnums;
		double cfees = cnums*cprice;
		cfees = Arith.round(cfees, 2);
		int ret = 0;
		// The existence count chooses insert or update. The t_vcode_channel id, sp_id and both
		// prices are stored only on insert.
		if(count==0){
			int channelId = (Integer)vcc.get("id");
			String sql6 = "INSERT INTO zy_affiliate.t_data_vcode(rec_date,sp_id,vcode_id,b_price,b_nums,b_fees,cp_id,channel_id,c_price,c_nums,c_fees) VALUES(CURDATE(),?,?,?,?,?,?,?,?,?,?)";
			Object[] args6 = new Object[]{spId,vcodeId,sprice,nums,bfees,cpId,channelId,cprice,cnums,cfees};
			try {
				// A failed insert or update is swallowed and leaves ret at 0.
				ret = jdbcTemplate.update(sql6, args6);
			}catch(Exception ex){
				
			}
		}else{
			String sql6 = "UPDATE zy_affiliate.t_data_vcode SET b_nums=?,b_fees=?,c_nums=?,c_fees=? WHERE rec_date=CURDATE() AND vcode_id = ? AND cp_id = ?";
			Object[] args6 = new Object[]{nums,bfees,cnums,cfees,vcodeId,cpId};
			try {
				ret = jdbcTemplate.update(sql6, args6);
			}catch(Exception ex){
				
			}
		}
		return ret;
	}
	
	/**
	 * 添加取验证码统计
	 */
	@Override
	public int addDataSale() {
		// The join to t_cp drops channels that have no t_cp row. rec_date is yesterday, and the
		// return value is the number of rows inserted.
		String sql = "INSERT INTO zy_affiliate.t_data_sale(rec_date,cp_id,channel,nums) SELECT CURDATE()-INTERVAL 1 DAY,b.id,a.channel,COUNT(0) nums " + 
				"FROM zy_affiliate.t_vcode_sale a,zy_affiliate.t_cp b " + 
				"WHERE a.channel = b.channel AND a.created_tm BETWEEN CURDATE()-INTERVAL 1 DAY AND CURDATE() GROUP BY a.channel";
		int ret = 0;
		try {
			ret = jdbcTemplate.update(sql);
		}catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
		return ret;
	}
	
}
