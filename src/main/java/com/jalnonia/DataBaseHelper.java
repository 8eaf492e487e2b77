/*
 * Opens the SQLite file JalnoNia.db at schema version 1. When the file is first created, it runs
 * the table statement passed to the second constructor, if one was given.
 */
package com.jalnonia;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {
	private String createTableSql = null;
	private static final String DB_NAME = "JalnoNia.db";

	public DataBaseHelper(Context context){
		super(context,DB_NAME,null,1);
	}
	
	public DataBaseHelper(Context context,String createTableSql){
		super(context,DB_NAME,null,1);
		this.createTableSql = createTableSql;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db){
		// onCreate runs only when the file does not exist yet, so SQL given to later helper
		// instances has no effect on an existing database.
		if(createTableSql != null){
    		try{
    			db.execSQL(createTableSql);
    		}catch(Exception e){
    			e.printStackTrace();
    		}
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion){
	}
}
