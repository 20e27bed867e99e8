/*
 * Contract for building a per-channel user statistics report, returning an int.
 */
package com.obrotor.service;

public interface PlayService {

	int addDataReport();

}
