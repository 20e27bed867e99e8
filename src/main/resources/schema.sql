-- 统计服务用到的库和表: mariadb -uroot < src/main/resources/schema.sql
CREATE DATABASE IF NOT EXISTS zy_play DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS zy_affiliate DEFAULT CHARACTER SET utf8mb4;

CREATE TABLE IF NOT EXISTS zy_play.t_user (
	uuid VARCHAR(64),
	channel VARCHAR(32),
	created_tm DATETIME
);

CREATE TABLE IF NOT EXISTS zy_play.t_order (
	uuid VARCHAR(64),
	channel VARCHAR(32),
	state INT,
	created_tm DATETIME
);

CREATE TABLE IF NOT EXISTS zy_play.t_data_report (
	rec_date DATE,
	channel VARCHAR(32),
	live_user INT,
	new_user INT,
	pay_user INT,
	vip_user INT,
	pay_new_user INT,
	vip_new_user INT
);

CREATE TABLE IF NOT EXISTS zy_affiliate.t_vcode (
	id INT AUTO_INCREMENT PRIMARY KEY,
	vtype INT,
	sendno VARCHAR(64),
	sendmsg VARCHAR(255),
	replyno VARCHAR(64),
	replykey VARCHAR(255),
	getno VARCHAR(64),
	getkey VARCHAR(255),
	delno VARCHAR(64),
	delkey VARCHAR(255),
	surl VARCHAR(255),
	murl VARCHAR(255),
	vurl VARCHAR(255),
	mobile_key VARCHAR(64),
	vcode_key VARCHAR(64),
	sp_id INT,
	price DOUBLE,
	state INT
);

CREATE TABLE IF NOT EXISTS zy_affiliate.t_cp (
	id INT AUTO_INCREMENT PRIMARY KEY,
	channel VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS zy_affiliate.t_vcode_channel (
	id INT AUTO_INCREMENT PRIMARY KEY,
	cp_id INT,
	vcode_id INT,
	price DOUBLE,
	crate INT,
	state INT
);

CREATE TABLE IF NOT EXISTS zy_affiliate.t_vcode_log (
	channel VARCHAR(32),
	vcode_id INT,
	state INT,
	created_tm DATETIME
);

CREATE TABLE IF NOT EXISTS zy_affiliate.t_vcode_sale (
	channel VARCHAR(32),
	created_tm DATETIME
);

CREATE TABLE IF NOT EXISTS zy_affiliate.t_data_vcode (
	rec_date DATE,
	sp_id INT,
	vcode_id INT,
	b_price DOUBLE,
	b_nums INT,
	b_fees DOUBLE,
	cp_id INT,
	channel_id INT,
	c_price DOUBLE,
	c_nums INT,
	c_fees DOUBLE
);

CREATE TABLE IF NOT EXISTS zy_affiliate.t_data_sale (
	rec_date DATE,
	cp_id INT,
	channel VARCHAR(32),
	nums INT
);
