/*
 * Builds one report row per distinct channel by combining an active-user count from the Mongo DAO
 * with new, paying and VIP user counts from the play DAO. Nothing is queried or inserted when
 * findDataReportCount already returns a positive number.
 */
package com.obrotor.service.impl;

import com.obrotor.dao.MongoDao;
import com.obrotor.dao.PlayDao;
import com.obrotor.service.PlayService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class PlayServiceImpl implements PlayService {

	@Autowired
	private MongoDao mongoDao;

	@Autowired
	private PlayDao playDao;

	@Override
	public int addDataReport() {
		// Any positive count returns 0 before any channel is read or any row is written.
		int count = playDao.findDataReportCount();
		if (count > 0)
			return 0;
		List<Map> channel = playDao.findChannel();
		if (channel == null)
			return 0;
		// The set collapses repeated channel values so each channel is counted once. Null entries
		// and the "000000" channel are left out.
		HashSet<String> hs = new HashSet<String>();
		for (Map chnn : channel) {
			String chn = (String) chnn.get("channel");
			if (chn != null && !chn.equals("000000"))
				hs.add(chn);
		}

		// ret is overwritten on each pass, so the method returns the last insert's result. If no
		// channel qualifies, it stays 0.
		int ret = 0;
		for (String chn : hs) {
			// 活跃用户
			int live_user = mongoDao.findPlayLively(chn);
			// 新增用户
			int new_user = playDao.findNewUser(chn);
			// 付费用户
			int pay_user = playDao.findPayUser(chn);
			// vip用户
			int vip_user = playDao.findVipUser(chn);
			// 新增付费用户
			int pay_new_user = playDao.findPayNewUser(chn);
			// 新增vip用户
			int vip_new_user = playDao.findVipNewUser(chn);

			Map map = new HashMap();
			map.put("channel", chn);
			map.put("live_user", live_user);
			map.put("new_user", new_user);
			map.put("pay_user", pay_user);
			map.put("vip_user", vip_user);
			map.put("pay_new_user", pay_new_user);
			map.put("vip_new_user", vip_new_user);

			ret = playDao.addDataReport(map);
		}
		return ret;
	}

}
