package com.valsavio;

/*
 *  Connection URL settings
 *  SECOND_IP_ADDRESS - the Production address
 *  STAGE_IP_ADDRESS - the Stage address
 */
public class Constants {
	/**
	 * Stage uses plain HTTP and production uses HTTPS. Both fields are mutable statics.
	 */
	public static String STAGE_IP_ADDRESS = "http://stage-server.example";
	
	public static String SECOND_IP_ADDRESS = "https://production-server.example";
}
