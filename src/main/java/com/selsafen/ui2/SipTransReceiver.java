package com.selsafen.ui2;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.transaction.TransactionClient;

/**
 * A screen that hears the outcome of MessageSipListner's OPCODE and BALANCE transactions.
 */
public interface SipTransReceiver {

	/**
	 * resp is the final failure response.
	 */
	void onTransFailureResponse(TransactionClient tc, Message resp);

	void onTransProvisionalResponse(TransactionClient tc, Message resp);

	/** balance is true for the answer to a BALANCE request. */
	void onTransSuccessResponse(TransactionClient tc, Message resp, boolean balance);

	/**
	 * Called when no final response arrived before the transaction gave up.
	 */
	void onTransTimeout(TransactionClient tc);
}
