/*
 * Counts yesterday's active users for one channel from MongoDB. It builds a window from
 * yesterday's local midnight to today's, then asks the visit_log collection for the distinct uuid
 * values whose dt falls in it and whose channel equals the argument. It returns how many values
 * came back.
 */
package com.obrotor.dao.impl;

import com.obrotor.dao.MongoDao;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class MongoDaoImpl implements MongoDao{
	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public int findPlayLively(String channel) {
		//前一天数据
		Calendar calendar = Calendar.getInstance();	
		// Calendar.getInstance uses the JVM default time zone, so the window follows the server's
		// local midnights, not the database's.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// Clearing the time first makes startDate yesterday's midnight and endDate today's
		// midnight.
		calendar.add(Calendar.DATE, -1);
		Date startDate = calendar.getTime();
		calendar.add(Calendar.DATE, 1);
		Date endDate = calendar.getTime();		

		//查询记录
		DBCollection vl = mongoTemplate.getCollection("visit_log");
		BasicDBObject dateCond = new BasicDBObject();
		// $gte on the start and $lt on the end make the window half-open, so a visit stamped
		// exactly at today's midnight is left out.
		dateCond.append("$gte", startDate);
		dateCond.append("$lt", endDate);
		
		BasicDBObject cond = new BasicDBObject();
		cond.append("dt", dateCond);
		cond.append("channel", new BasicDBObject("$eq", channel));
		List list = vl.distinct("uuid", cond);
		// distinct returns every value, and only the list's size is used; a null list yields 0.
		return list==null?0:list.size();
	}
	
}
