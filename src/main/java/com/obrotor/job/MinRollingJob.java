/*
 * Calls VcodeService.task on each run. Any exception is logged and not rethrown, so it does not
 * propagate to whatever invokes execute.
 */
package com.obrotor.job;

import com.obrotor.service.VcodeService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 每分钟的任务
 */
@Component
public class MinRollingJob {

	private static final Logger logger = Logger.getLogger(MinRollingJob.class);
	
	@Autowired
	private VcodeService vcodeService;
	
	public void execute(){	    
		try{
			vcodeService.task();
		}catch(Exception e){
			logger.error(e.getMessage(), e);
		}
	}
}
