/*
 * Reads and writes tbPlan rows for the UI, turning each row into a Plan and back. Every method
 * opens its own database from the shared DBHelper and closes it before returning, so no connection
 * or cursor outlives a call. Booleans are stored as 0 or 1, and the three queries list their
 * columns in the order that fillPlan reads by index. Plans are split by _id order: the first five
 * rows count as system plans and the rest as custom ones.
 */
package com.example.light.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.example.light.domain.Plan;

import java.util.ArrayList;

public class PlanService {
	
	private static final String TAG = PlanService.class.getSimpleName();
	private DBHelper dbHelper;
	
	public PlanService(Context context){
		dbHelper = new DBHelper(context);
	}
	
	
	public int addPlan(String name,int glow,int pulse,String img,boolean enable) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "insert into tbPlan(name,glow,pulse,img,enable) values(?,?,?,?,?)";
		db.execSQL(sql, new Object[] {name,glow,pulse,img,enable==false?0:1});
		
		// last_insert_rowid() reports the rowid of this connection's latest insert. Selecting it
		// from tbPlan yields one copy per table row, and the row just inserted guarantees at least
		// one, so the first result is the new plan's _id.
		Cursor cursor = db.rawQuery("select last_insert_rowid() from tbPlan", null);
		cursor.moveToFirst();
		int id = cursor.getInt(0);
		cursor.close();
		db.close();
		return id;
	}
	
	
	/**
	 * Returns false for a null or empty list, or when any insert throws. In that case
	 * setTransactionSuccessful is skipped and endTransaction rolls back the whole batch, so either
	 * all the plans are saved or none are.
	 */
	public boolean addPlans(ArrayList<Plan> plans) {
		if(plans!=null && plans.size()>0){
			boolean flag = true;
			
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String sql = "insert into tbPlan(name,glow,pulse,img,enable) values(?,?,?,?,?)";
			SQLiteStatement stmt = db.compileStatement(sql);
			db.beginTransaction();
			try {
				for(Plan p:plans) {
					stmt.bindString(1, p.name);
					stmt.bindString(2, String.valueOf(p.glow));
					stmt.bindString(3, String.valueOf(p.pulse));
					stmt.bindString(4, p.img);
					stmt.bindString(5, String.valueOf(p.enable?1:0));
					stmt.execute();
				}
				db.setTransactionSuccessful();
			} catch(Exception e) {
				e.printStackTrace();
				flag = false;
			} finally{
				db.endTransaction();
				stmt.close();
				db.close();
			}
			return flag;
			
		} else {
			return false;
		}
	}
	
	public void delPlan(int id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "delete from tbPlan where _id = ?";
		db.execSQL(sql, new Object[] {id});
		db.close();
	}
	
	
	public void editPlan(int id,String name,int glow,int pulse,String img,boolean enable) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "update tbPlan set name=?,glow=?,pulse=?,img=?,enable=? where _id=?";
		db.execSQL(sql, new Object[] {name,glow,pulse,img,enable==false?0:1,id});
		db.close();
	}
	
	
	public void editPlanClock(int id,String clocktime,int clocktype,boolean clockenable) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "update tbPlan set clocktime=?,clocktype=?,clockenable=? where _id=?";
		db.execSQL(sql, new Object[] {clocktime,clocktype,clockenable==false?0:1,id});
		db.close();
	}
	
	
	public void editPlanCloseTime(int id,String closetime,boolean closeenable) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "update tbPlan set closetime=?,closeenable=? where _id=?";
		db.execSQL(sql, new Object[] {closetime,closeenable==false?0:1,id});
		db.close();
	}	
	

	public void editPlanSound(int id,int sound,boolean soundenable) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "update tbPlan set sound=?,soundenable=? where _id=?";
		db.execSQL(sql, new Object[] {sound,soundenable==false?0:1,id});
		db.close();
	}	
	
	public ArrayList<Plan> getAllPlans() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select _id,name,glow,pulse,img,enable,clocktime,clocktype,clockenable,closetime,closeenable,sound,soundenable from tbPlan";
		Cursor cur = db.rawQuery(sql, null);
		ArrayList<Plan> list = new ArrayList<Plan>();
		while(cur.moveToNext()) {
			list.add(fillPlan(cur));
		}
		cur.close();
		db.close();
		return list;
	}
	
	public ArrayList<Plan> getSysPlans() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select _id,name,glow,pulse,img,enable,clocktime,clocktype,clockenable,closetime,closeenable,sound,soundenable from tbPlan order by _id limit 5";
		Cursor cur = db.rawQuery(sql, null);
		ArrayList<Plan> list = new ArrayList<Plan>();
		while(cur.moveToNext()) {
			list.add(fillPlan(cur));
		}
		cur.close();
		db.close();
		return list;
	}
	
	public ArrayList<Plan> getCusPlans() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// In SQLite "limit 5,100" means skip 5 rows and return at most 100, so this picks up
		// exactly where getSysPlans stops. With only 3 rows in the table it returns an empty list.
		String sql = "select _id,name,glow,pulse,img,enable,clocktime,clocktype,clockenable,closetime,closeenable,sound,soundenable from tbPlan order by _id limit 5,100";
		Cursor cur = db.rawQuery(sql, null);
		ArrayList<Plan> list = new ArrayList<Plan>();
		while(cur.moveToNext()) {
			list.add(fillPlan(cur));
		}
		cur.close();
		db.close();
		return list;
	}
		
	/**
	 * Column indexes 0 to 12 follow the select lists above, so adding or reordering a selected
	 * column needs the same change here. Any stored flag other than 1 reads as false.
	 */
	private Plan fillPlan(Cursor cur) {
		Plan p = new Plan();
		p.id = cur.getInt(0);
		p.name = cur.getString(1);
		p.glow = cur.getInt(2);
		p.pulse = cur.getInt(3);
		p.img = cur.getString(4);
		p.enable = cur.getInt(5)==1?true:false;
		p.clockTime = cur.getString(6);
		p.clockType = cur.getInt(7);
		p.clockEnable = cur.getInt(8)==1?true:false;
		p.closeTime = cur.getString(9);
		p.closeEnable = cur.getInt(10)==1?true:false;
		p.sound = cur.getInt(11);
		p.soundEnable = cur.getInt(12)==1?true:false;
		return p;
	}
	
	
}
