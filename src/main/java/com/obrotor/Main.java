/*
 * Starts the Spring context from applicationContext.xml and registers a hook that closes it at JVM
 * shutdown.
 */
package com.obrotor;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 启动: 加载Spring上下文, 定时任务的线程使进程保持运行
 */
public class Main {

	public static void main(String[] args) {
		new ClassPathXmlApplicationContext("applicationContext.xml").registerShutdownHook();
	}
}
