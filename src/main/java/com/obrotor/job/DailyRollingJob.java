/*
 * Runs the daily work. It writes yesterday's play report through PlayService, then yesterday's
 * sale counts through VcodeService, and logs each result. One try block covers both, so an
 * exception from the report skips the sale step and is only logged.
 */
package com.obrotor.job;

import com.obrotor.service.PlayService;
import com.obrotor.service.VcodeService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 每天任务
 */
@Component
public class DailyRollingJob {

	private static final Logger logger = Logger.getLogger(DailyRollingJob.class);
	
	@Autowired
	private PlayService playService;
	
	@Autowired
	private VcodeService vcodeService;
	
	public void execute(){	    
		try{	
			int ret = playService.addDataReport();
			logger.info("[play][report]"+ret);
			
			ret = vcodeService.addDataSale();
			logger.info("[vcode][sale]"+ret);
		}catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
	}
}
