/*
 * Wraps one SQLiteDatabase behind an SQLiteOpenHelper. open() puts the writable database in the db
 * field, and every data method delegates to that field. open() must therefore run first, or db is
 * null and the call throws. close() closes the helper and the database with it, and db keeps
 * pointing at the closed instance until the next open(). Each instance builds its own helper for
 * the same file, and that helper creates the DBConfig schema on first use and rebuilds it on a
 * version change.
 */
package com.selsafen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBUtils {

	private static final String TAG = "DBUtils";
	private final Context context;
	private final DatabaseHelper DBHelper;
	private SQLiteDatabase db;

	public DBUtils(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}
	
	public void close() {
		this.DBHelper.close();
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return this.db.delete(table,whereClause,whereArgs);
	}

	public Cursor execRawQuery(String sql) {
		return this.db.rawQuery(sql, null);
	}

	public void execSQL(String sql) {
		this.db.execSQL(sql);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		this.db.execSQL(sql,bindArgs);
	}
	
	public SQLiteDatabase getSQLiteDatabase() {
		return this.db;
	}	
	
	public void insert(String table, String nullColumnHack, ContentValues values) {
		this.db.insert(table,nullColumnHack,values);
	}
	
	/**
	 * getWritableDatabase creates the file and runs onCreate the first time, or runs onUpgrade
	 * when the stored version is lower. Returning this allows chaining such as open().insert(...).
	 */
	public DBUtils open() {
		this.db = this.DBHelper.getWritableDatabase();
		return this;

	}
	/**
	 * Reads the whole table with no selection, grouping or ordering.
	 */
	public Cursor query(String table, String[] columns) {
		return this.db.query(table,columns,null,null,null,null,null);
	}	
	
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy) {
		return this.db.query(table,columns,selection, selectionArgs,groupBy,having,orderBy);
	}

	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy,
			String limit) {
		return this.db.query(table,columns,selection, selectionArgs,groupBy,having,orderBy,limit);
	}
	public Cursor query(boolean distinct, String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		return this.db.query(distinct,table,columns,selection,selectionArgs,groupBy,having,orderBy,limit);
	}
	
	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		return this.db.update(table,values,whereClause,whereArgs);
	}
		
	class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DBConfig.DATABASE_NAME, null, DBConfig.DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DBConfig.CREATE_CONTACTS_LOG);
			db.execSQL(DBConfig.CREATE_PHONE_BOOK);
			db.execSQL(DBConfig.CREATE_IM_MSG);
			db.execSQL(DBConfig.CREATE_SMS_HISTORY);
			db.execSQL(DBConfig.CREATE_OPCODE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS "+DBConfig.TBL_CONTACTS_LOG);
			db.execSQL("DROP TABLE IF EXISTS "+DBConfig.TBL_PHONE_BOOK);
			db.execSQL("DROP TABLE IF EXISTS "+DBConfig.TBL_IM_MSG);
			db.execSQL("DROP TABLE IF EXISTS "+DBConfig.TBL_SMS_HISTORY);
			db.execSQL("DROP TABLE IF EXISTS "+DBConfig.TBL_OPCODE);
			onCreate(db);					
		}
	}
}
