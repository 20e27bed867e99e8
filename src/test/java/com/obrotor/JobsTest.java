/*
 * Runs the jobs end to end against an in-memory MongoDB and a loopback HTTP server. Their ports
 * are published as system properties, so both must start before the Spring context is built. The
 * server records every request in requests and answers GETs with the shared orders text, which
 * each test sets before calling VcodeService.task. All tests share one database and one context,
 * so each deletes and reseeds the tables it reads.
 */
package com.obrotor;

import static org.junit.Assert.assertEquals;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.obrotor.job.DailyRollingJob;
import com.obrotor.service.VcodeService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

import de.bwaldvogel.mongo.InMemoryMongoServer;
import de.bwaldvogel.mongo.MongoServer;

/**
 * 通过 applicationContext.xml 运行各任务: 需要本机的 MariaDB, MongoDB 用 mongo-java-server
 */
public class JobsTest {

	/**
	 * SQL fragments spliced into the INSERT text: YESTERDAY is 10:00 on the reported day, and OLD
	 * lies three days back, so it must be left out of every count.
	 */
	private static final String YESTERDAY = "CURDATE()-INTERVAL 1 DAY+INTERVAL 10 HOUR";
	private static final String OLD = "CURDATE()-INTERVAL 3 DAY";

	private static MongoServer mongoServer;
	private static HttpServer http;
	private static ClassPathXmlApplicationContext ctx;
	private static JdbcTemplate jdbc;
	private static String base;
	// 测试服务器收到的请求: "GET /orders?sp=4" 或 "POST {...}"
	private static final List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * The test thread writes this and the server's handler thread reads it, hence volatile; an
	 * empty value makes GET answers carry no body.
	 */
	private static volatile String orders = "";

	@BeforeClass
	public static void start() throws Exception {
		mongoServer = new InMemoryMongoServer();
		System.setProperty("mongo.port", String.valueOf(mongoServer.bind().getPort()));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", (HttpExchange ex) -> {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0;)
				body.write(b);
			boolean post = "POST".equals(ex.getRequestMethod());
			requests.add(post ? "POST " + body.toString("UTF-8") : "GET " + ex.getRequestURI());
			byte[] res = (post ? "ok" : orders).getBytes("UTF-8");
			// A length of -1 tells HttpServer there is no body; 0 would instead mean chunked
			// output of any length.
			ex.sendResponseHeaders(200, res.length == 0 ? -1 : res.length);
			OutputStream out = ex.getResponseBody();
			out.write(res);
			out.close();
		});
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		System.setProperty("receiver.urls", base + "/app/channelReceiver.do");
		// Each schedule is pinned to 03:00 on 1 January so timed runs stay out of the way; the
		// tests call the jobs themselves.
		for (String cron : new String[] { "cron.daily", "cron.minute", "cron.vcode" })
			System.setProperty(cron, "0 0 3 1 1 *");
		ctx = new ClassPathXmlApplicationContext("applicationContext.xml");
		new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(ctx.getBean(DataSource.class));
		jdbc = ctx.getBean(JdbcTemplate.class);
	}

	@AfterClass
	public static void stop() {
		// The context closes first, so its jobs stop before the HTTP and Mongo servers they use go
		// away.
		ctx.close();
		http.stop(0);
		mongoServer.shutdown();
	}

	private static List<String> rows(String sql) {
		return jdbc.queryForList(sql, String.class);
	}

	/** 今天零点加上 days 天和 hours 小时 */
	private static Date day(int days, int hours) {
		// Uses the default time zone; day(-1, 9) is 09:00 yesterday, and day(0, 0) is the midnight
		// that starts today.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DATE, days);
		c.add(Calendar.HOUR_OF_DAY, hours);
		return c.getTime();
	}

	private static void visit(DBCollection log, String uuid, String channel, Date dt) {
		log.insert(new BasicDBObject("uuid", uuid).append("channel", channel).append("dt", dt));
	}

	@Test
	public void dailyJobReportsYesterdayPerChannelOnce() {
		jdbc.batchUpdate("DELETE FROM zy_play.t_user", "DELETE FROM zy_play.t_order", "DELETE FROM zy_play.t_data_report",
				"DELETE FROM zy_affiliate.t_cp", "DELETE FROM zy_affiliate.t_vcode_sale",
				"DELETE FROM zy_affiliate.t_data_sale");
		jdbc.batchUpdate("INSERT INTO zy_play.t_user(uuid,channel,created_tm) VALUES('u1','a'," + YESTERDAY + "),('u2','a',"
				+ YESTERDAY + "),('u3','a'," + YESTERDAY + "),('u9','a'," + OLD + "),('u4','b'," + YESTERDAY
				+ "),('u6','000000'," + YESTERDAY + ")",
				"INSERT INTO zy_play.t_order(uuid,channel,state,created_tm) VALUES('u1','a',1," + YESTERDAY
						+ "),('u1','a',1," + YESTERDAY + "),('u2','a',0," + YESTERDAY + "),('u8','a',1," + YESTERDAY
						+ "),('u9','a',0," + OLD + "),('u5','b',1," + YESTERDAY + "),('u6','000000',1," + YESTERDAY
						+ ")",
				"INSERT INTO zy_affiliate.t_cp(channel) VALUES('a'),('b')",
				"INSERT INTO zy_affiliate.t_vcode_sale(channel,created_tm) VALUES('a'," + YESTERDAY + "),('a',"
						+ YESTERDAY + "),('a'," + OLD + "),('b'," + YESTERDAY + "),('c'," + YESTERDAY + ")");
		DBCollection log = ctx.getBean(MongoTemplate.class).getCollection("visit_log");
		log.drop();
		visit(log, "v1", "a", day(-1, 9));
		visit(log, "v1", "a", day(-1, 12));
		visit(log, "v2", "a", day(-1, 0));
		visit(log, "v3", "a", day(-2, 12));
		visit(log, "v5", "b", day(-1, 12));
		// v2, at the midnight that opens yesterday, counts; v6, at the midnight that opens today,
		// and v3, two days back, do not.
		visit(log, "v6", "b", day(0, 0));

		DailyRollingJob job = ctx.getBean(DailyRollingJob.class);
		job.execute();
		String report = "SELECT CONCAT_WS(' ',channel,live_user,new_user,pay_user,vip_user,pay_new_user,vip_new_user)"
				+ " FROM zy_play.t_data_report WHERE rec_date=CURDATE()-INTERVAL 1 DAY ORDER BY channel";
		// For channel a, 2 3 3 2 2 1 comes from visitors v1 and v2, new users u1 to u3 (u9 is
		// old), payers u1, u2 and u8, state-1 payers u1 and u8, new payers u1 and u2, and new
		// state-1 payer u1; channel 000000 gets no row.
		assertEquals("[a 2 3 3 2 2 1, b 1 1 1 1 0 0]", rows(report).toString());
		// Only yesterday's sales count, so a has 2 once its OLD row is dropped; c has no t_cp row
		// and gets no sale row.
		assertEquals("[a 2, b 1]", rows("SELECT CONCAT_WS(' ',channel,nums) FROM zy_affiliate.t_data_sale"
				+ " WHERE rec_date=CURDATE()-INTERVAL 1 DAY ORDER BY channel").toString());

		// A second run must leave the same rows rather than add duplicates for yesterday.
		job.execute();
		assertEquals("[a 2 3 3 2 2 1, b 1 1 1 1 0 0]", rows(report).toString());
	}

	@Test
	public void taskNotifiesReceiversOnlyWhenSp4HasOrders() throws Exception {
		jdbc.batchUpdate("DELETE FROM zy_affiliate.t_vcode",
				"INSERT INTO zy_affiliate.t_vcode(sp_id,state,surl) VALUES(5,0,'" + base + "/orders?sp=5'),(4,0,'"
						+ base + "/orders?sp=4')");
		VcodeService service = ctx.getBean(VcodeService.class);

		requests.clear();
		// Status 1 makes task return 1 after one fetch of the sp=4 URL and one POST; the sp=5 row
		// is never requested.
		orders = "{\"status\":1,\"frequency\":3}";
		assertEquals(1, service.task());
		// The POST arrives asynchronously, so the test waits up to five seconds for two requests,
		// then 200 ms more so that a stray third request would show.
		for (int i = 0; i < 50 && requests.size() < 2; i++)
			Thread.sleep(100);
		Thread.sleep(200);
		assertEquals("[GET /orders?sp=4, POST {\"taskType\":1}]", requests.toString());

		// A status of 0 and an empty body both give 0 and no POST; the pause gives an unwanted
		// POST time to arrive.
		for (String answer : new String[] { "{\"status\":0,\"frequency\":3}", "" }) {
			requests.clear();
			orders = answer;
			assertEquals(0, service.task());
			Thread.sleep(200);
			assertEquals("[GET /orders?sp=4]", requests.toString());
		}
	}

	@Test
	public void vcodeStatsInsertThenUpdateTodaysRow() {
		jdbc.batchUpdate("DELETE FROM zy_affiliate.t_vcode", "DELETE FROM zy_affiliate.t_cp",
				"DELETE FROM zy_affiliate.t_vcode_channel", "DELETE FROM zy_affiliate.t_vcode_log",
				"DELETE FROM zy_affiliate.t_data_vcode",
				"INSERT INTO zy_affiliate.t_vcode(sp_id,price,state) VALUES(4,0.35,0)",
				"INSERT INTO zy_affiliate.t_cp(channel) VALUES('a')",
				"INSERT INTO zy_affiliate.t_vcode_channel(cp_id,vcode_id,price,crate,state)"
						+ " SELECT c.id,v.id,0.2,30,0 FROM zy_affiliate.t_cp c,zy_affiliate.t_vcode v");
		// Adds one log row per t_vcode row (here the single sp 4 code), with channel, state and
		// time bound as parameters.
		String log = "INSERT INTO zy_affiliate.t_vcode_log(channel,vcode_id,state,created_tm)"
				+ " SELECT ?,id,?,? FROM zy_affiliate.t_vcode";
		for (int i = 0; i < 7; i++)
			jdbc.update(log, "a", 3, day(0, 0));
		jdbc.update(log, "a", 1, day(0, 0));
		jdbc.update(log, "a", 3, day(-1, 12));
		jdbc.update(log, "z", 3, day(0, 0));
		VcodeService service = ctx.getBean(VcodeService.class);
		String stats = "SELECT CONCAT_WS(' ',b_nums,b_fees,c_nums,c_fees) FROM zy_affiliate.t_data_vcode";

		service.updDataVcode();
		// Only today's seven state-3 rows of channel a count, leaving out the state-1, yesterday
		// and channel z rows: 7×0.35 gives 2.45, and 5×0.2 gives 1.
		assertEquals("[7 2.45 5 1]", rows(stats).toString());

		for (int i = 0; i < 3; i++)
			jdbc.update(log, "a", 3, day(0, 0));
		service.updDataVcode();
		// There is still one row, so the second call updated today's row: 10×0.35 is 3.5 and 7×0.2
		// is 1.4.
		assertEquals("[10 3.5 7 1.4]", rows(stats).toString());
	}
}
