/*
 * Integer status codes of the kind CallAgent passes to SipEngine.statusChange, grouped by range:
 * 2001 to 2019 for call states, 6001 to 6004 for transaction results, 5001 for a received message,
 * and 1000 and 1001 for registration. Notification title strings follow.
 */
package com.selsafen.sip;

public interface IStatusCommand {

	int  callStarted = 2001;
	int  callEnd = 2002;
	int  CallClosed = 2003;
	int  CallBye = 2004;
	int  Cancel = 2005;
	int  Timeout = 2006;
	int  CallRefused = 2007;
	int  CallAccepted = 2008;
	int  CallRinging = 2009;
	int  Invite = 2010;
	int  CallIncoming = 2011;
	int  CallProgress = 2012;
	int  TimerReInitilize = 2013;
	int  NotifyMsg = 2014;
	int  MsgBody = 2015;
	int	 Expired = 2016;
	int	 LimitExceed = 2017;
	int	 ServerReset = 2018;
	int	 RequestTimeout = 2019;

	int  TransProvisionalResponse = 6001;
	int  TransSuccessResponse = 6002;
	int  TransFailureResponse = 6003;
	int  TransTimeout = 6004;
	
	int  ReceivedMessage = 5001;
	
	/**
	 * These three match the SIP response codes 404 Not Found, 402 Payment Required and 403
	 * Forbidden.
	 */
	int  NotFound = 404;
	int  lowbalance = 402;
	int  FORBIDDEN = 403;
	int  REGISTER_SUCCESS = 1000;
	int  REGISTER_FAIL = 1001;

	String title ="Imoplus";
	String msgTitle ="New Message Received";
	String msgTitles ="New Messages Received";
}
