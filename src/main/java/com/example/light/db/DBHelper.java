/*
 * Creates the SQLite file that holds plan rows. SQLiteOpenHelper calls onCreate only when the
 * database is first created, and onCreate runs each statement that createTables returns; at
 * present that is the single tbPlan definition that PlanService uses.
 */
package com.example.light.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper{

	public static final String TB_PLAN = "tbPlan";
	
	private static final String TAG = DBHelper.class.getSimpleName();
	private static final String DATABASE_NAME = "plan.db";
	private static final int DATABASE_VERSION = 1;
	

	public DBHelper(Context context) {
		super(context,DATABASE_NAME,null,DATABASE_VERSION);	
	}
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		List<String> list = createTables();
		int count = list.size();
		for(int i=0;i<count;i++){
			db.execSQL(list.get(i));
		}
	}
	
	/**
	 * 创建计划数据表
	 */
	private List<String> createTables(){
		List<String> sqls = new ArrayList<String>();
		// Flags are smallint 0/1 and times are char(5) text such as "07:30". The clock, close and
		// sound columns default to 0, so a row inserted with only name, glow, pulse, img and
		// enable starts with those features off.
		String tbPlanSql = "create table if not exists " +
                TB_PLAN +
                "(_id integer primary key autoincrement," +
                "name varchar(32) not null," +
                "glow smallint not null," +
                "pulse smallint not null," +
                "img varchar(50)," +
                "enable smallint not null," +
                "clocktime char(5)," +
                "clocktype smallint not null default 0," +
                "clockenable smallint not null default 0," +
                "closetime char(5)," +
                "closeenable smallint not null default 0," +
                "sound smallint not null default 0," +
                "soundenable smallint not null default 0)";
		sqls.add(tbPlanSql);
		

		return sqls;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	

}
