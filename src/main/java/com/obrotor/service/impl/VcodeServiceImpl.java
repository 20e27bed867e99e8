/*
 * Asks each vcode record with sp_id 4 how many orders can be claimed. If any source reports a
 * positive number, it fires a POST notification to every configured receiver URL. sp4available
 * reads the count from a JSON reply. reqTask runs on one new thread per URL, so task returns 1
 * before the notifications finish. The remaining two methods pass straight through to the DAO.
 */
package com.obrotor.service.impl;

import com.obrotor.dao.VcodeDao;
import com.obrotor.service.VcodeService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class VcodeServiceImpl implements VcodeService {

	private final static Logger logger = Logger.getLogger(VcodeServiceImpl.class);

	/**
	 * Spring converts the receiver.urls property into an array. With no entries, task returns 0
	 * before touching the DAO.
	 */
	@Value("${receiver.urls}")
	private String[] urls;

	@Autowired
	private VcodeDao vcodeDao;

	@Override
	public int task() {
		if (urls == null || urls.length == 0)
			return 0;
		List list = vcodeDao.findVcode();
		if (list == null || list.isEmpty())
			return 0;

		int ret = 0;
		for (int i = 0; i < list.size(); i++) {
			Map map = (Map) list.get(i);
			// A missing sp_id counts as 0, so that row is skipped. A value that is not an Integer
			// throws ClassCastException.
			int spId = map.get("sp_id") == null ? 0 : (Integer) map.get("sp_id");
			if (spId == 4) {
				// 查询可以领取的订单数量
				String surl = (String) map.get("surl");
				// Checking stops at the first source with a positive count. For example, counts 0
				// then 3 give ret 3, and later rows are never queried.
				ret = sp4available(surl);
				if (ret > 0)
					break;
			}
		}
		if (ret > 0) {
			for (String url : urls) {
				try {
					// Each URL gets its own thread, so a slow receiver delays neither the others
					// nor the return. Errors inside the request are logged by reqTask itself.
					new Thread() {
						public void run() {
							reqTask(url);
						}
					}.start();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
			return 1;
		}
		return 0;
	}

	/**
	 * 发送接单通知
	 * 
	 * @param url
	 */
	private static void reqTask(String url) {
		if (url == null || url.length() == 0)
			return;
		logger.info("[task]" + url);
		PostMethod method = null;
		try {
			// Passing true makes the manager close the connection on release, since every call
			// builds a fresh client.
			HttpClient hc = new HttpClient(new HttpClientParams(), new SimpleHttpConnectionManager(true));
			method = new PostMethod(url);

			// The body is a fixed payload, and the response is read only to log it.
			String json = "{\"taskType\":1}";
			RequestEntity requestEntity = new StringRequestEntity(json, "text/xml", "UTF-8");
			method.setRequestEntity(requestEntity);
			hc.executeMethod(method);

			BufferedReader br = new BufferedReader(new InputStreamReader(method.getResponseBodyAsStream()));
			StringBuffer res = new StringBuffer();
			String line;
			while ((line = br.readLine()) != null) {
				res.append(line);
			}
			logger.info("[task][res]" + res.toString());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			// Releasing in finally frees the connection even when the request or the read throws.
			if (method != null)
				method.releaseConnection();
		}
	}

	// 查询可以领取的订单数量
	private int sp4available(String url) {
		GetMethod method = null;
		try {
			HttpClient hc = new HttpClient(new HttpClientParams(), new SimpleHttpConnectionManager(true));
			method = new GetMethod(url);
			hc.executeMethod(method);
			BufferedReader br = new BufferedReader(new InputStreamReader(method.getResponseBodyAsStream()));
			StringBuffer res = new StringBuffer();
			String line;
			// Lines are joined without separators before the JSON is parsed.
			while ((line = br.readLine()) != null) {
				res.append(line);
			}
			if (res == null || res.length() <= 0)
				return 0;
			JSONObject jobj = JSONObject.fromObject(res.toString());
			// A positive status makes frequency the result. For example, status 1 with frequency 5
			// returns 5, while status 0 returns 0. A missing key throws and ends up as 0.
			int status = jobj.getInt("status");
			int ret = 0;
			if (status > 0)
				ret = jobj.getInt("frequency");
			return ret;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (method != null)
				method.releaseConnection();
		}
		// Reached only after an exception, so any failure counts as no availability.
		return 0;
	}

	@Override
	public int updDataVcode() {
		return vcodeDao.updDataVcode();
	}

	@Override
	public int addDataSale() {
		return vcodeDao.addDataSale();
	}

}
