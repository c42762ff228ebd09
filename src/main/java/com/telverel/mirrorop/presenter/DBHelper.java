/*
 * Creates and upgrades a SQLite database of receiver devices: one table keyed by the SSID and IP
 * pair, holding favorite, last and counter integers plus a hostname. Version 2 has the hostname
 * column, added by ALTER TABLE for databases still at version 1.
 */
package com.telverel.mirrorop.presenter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper{
	
	public static final String _TableName = "ReceiverDecvice";
	public static final String FIELD_IP = "ip";
	public static final String FIELD_SSID = "ssid";	
	public static final String FIELD_FAVORITE = "favorite";
	public static final String FIELD_LAST = "last";
	public static final String FIELD_COUNTER = "counter";
	public static final String FIELD_HOSTNAME = "hostname";
	private static final String _DBName = "WIFIDOC.db";
	private static final int _DBVersion = 2;
	
	public DBHelper(Context context)
	{
		super(context, _DBName, null, _DBVersion);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// The composite primary key means a device is one row per (ssid, ip) pair, so a second
		// insert of the same pair conflicts instead of adding a duplicate.
		String DATABASE_CREATE = "create table if not exists "+
								 _TableName +
		                         " ("+
		                         FIELD_IP   +
		                         " TEXT, "+
		                         FIELD_SSID +
		                         " TEXT, "+
		                         FIELD_FAVORITE +
		                         " INTEGER, "+
		                         FIELD_LAST + 
		                         " INTEGER, "+
		                         FIELD_COUNTER +
		                         " INTEGER, "+
		                         FIELD_HOSTNAME +
		                         " TEXT, "+
		                         "primary key("+FIELD_SSID+", "+FIELD_IP+")"+
		                         ");";
						
		db.execSQL(DATABASE_CREATE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		//Set include modification section such as adding database field.
		switch(oldVersion)
		{
		// Only a version-1 database is migrated; SQLiteOpenHelper calls onUpgrade only when the
		// stored version is below 2, and fresh installs get hostname straight from onCreate.
		case 1:
			String UPGRADE_DATABASE_0_to_1 = "ALTER TABLE "+ _TableName + " ADD COLUMN "+FIELD_HOSTNAME+" TEXT ";
			db.execSQL(UPGRADE_DATABASE_0_to_1);			
			break;
		}
	}
}
