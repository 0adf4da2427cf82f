package com.sqwan.msdk.api;

/**
 * Stand-in for the SQwan SDK's app config, not the real SDK.
 */
public class SQAppConfig
{
	private final String gameid;
	private final String partner;
	private final String refer;
	
	public SQAppConfig(String gameid, String partner, String refer)
	{
		this.gameid = gameid;
		this.partner = partner;
		this.refer = refer;
	}
	
	public String getGameid()
	{
		return gameid;
	}
	
	public String getPartner()
	{
		return partner;
	}
	
	public String getRefer()
	{
		return refer;
	}
}
