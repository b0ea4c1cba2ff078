/*
 * Names the database file, its schema version and the five tables, along with the SQL that
 * DBUtils.DatabaseHelper runs to create them.
 */
package com.selsafen.db;

public interface DBConfig {
	String DATABASE_NAME ="calllogs.db";
	/**
	 * Raising this number makes onUpgrade drop and recreate every table, which discards all stored
	 * rows.
	 */
	int DATABASE_VERSION =7;
	int MAXIMUM_LIST = 50;
	
	String TBL_CONTACTS_LOG="contacts_log";
	String TBL_PHONE_BOOK="phone_book";
	String TBL_IM_MSG="im_messages";
	String TBL_SMS_HISTORY="sms_history";
	String TBL_OPCODE="opcode";
	
	/**
	 * flag and noOfTimes are declared integer while CallLogHelper passes strings. SQLite's type
	 * affinity stores numeric text such as "3" as an integer.
	 */
	String CREATE_CONTACTS_LOG="create table "+TBL_CONTACTS_LOG+" (_id integer primary key autoincrement," +
	"contact_id text, flag integer, noOfTimes integer, contactName text, time long, loggedHost text, totalMin text);";
	String CREATE_PHONE_BOOK="create table "+TBL_PHONE_BOOK+" (_id integer primary key autoincrement," +
	"fname text, phno text, status text);";
	String CREATE_IM_MSG="create table "+TBL_IM_MSG+" (_id integer primary key autoincrement," +
	"from_no text, to_no text, type text, msg text, status text);";
	String CREATE_SMS_HISTORY = "create table "+TBL_SMS_HISTORY+"(_id integer primary key autoincrement, from_no text, to_no text, msg text, " +
	"delivery_status, time long)";
	String CREATE_OPCODE="create table "+TBL_OPCODE+"(_id integer primary key autoincrement, opcode text," +
	"userName text, serverSent text, time long)";
	
	
}
