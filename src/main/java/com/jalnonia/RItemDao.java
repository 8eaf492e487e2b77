/*
 * Reads and writes the remind table through MainUI.dbHelper, mapping each column to an RItem
 * field. Each method gets the database on every call and catches all exceptions. Reads then return
 * what was gathered (a possibly empty list, or null); writes return false. Callers such as
 * QueryResult use updateRItem to persist in-memory changes to an item.
 */
package com.jalnonia;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RItemDao {  //对remind表的操作

	/**
	 * 获取所有订单
	 * @return ArrayList，没有数据返回size=0的ArrayList，不为null
	 */
	public List<RItem> findAll() {
		SQLiteDatabase db = MainUI.dbHelper.getReadableDatabase();
		// Newest rows first, by the insert_time set in addRItem.
		String sql = "select * from remind order by insert_time desc";
		List<RItem> ritems = new ArrayList<RItem>();
		try {
			Cursor cursor = db.rawQuery(sql, null);
			while(cursor.moveToNext()) {
				RItem ritem = new RItem();
				ritem.setId(cursor.getString(cursor.getColumnIndex("id")));
				ritem.setOrderId(cursor.getString(cursor.getColumnIndex("order_id")));
				ritem.setOrderCompany(cursor.getString(cursor.getColumnIndex("order_company")));
				ritem.setRStatus(cursor.getInt(cursor.getColumnIndex("rstatus")));
				ritem.setLastedTime(cursor.getString(cursor.getColumnIndex("lasted_time")));
				ritem.setEState(cursor.getInt(cursor.getColumnIndex("estate")));
				ritem.setHasNew(cursor.getInt(cursor.getColumnIndex("has_new")));
				ritem.setRemark(cursor.getString(cursor.getColumnIndex("remark")));
				ritem.setInsertTime(cursor.getLong(cursor.getColumnIndex("insert_time")));
				ritems.add(ritem);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ritems;
	}
	
	/**
	 * 根据id获取订单
	 * @return 对象, 没有则返回null
	 */
	public RItem find(String id) {
		SQLiteDatabase db = MainUI.dbHelper.getReadableDatabase();
		String sql = "select * from remind where id = ?";
		try {
			Cursor cursor = db.rawQuery(sql, new String[]{id});
			// Only the first matching row is used; when none matches, the method falls through to
			// return null.
			if (cursor.moveToNext()) {
				RItem ritem = new RItem();
				ritem.setId(cursor.getString(cursor.getColumnIndex("id")));
				ritem.setOrderId(cursor.getString(cursor.getColumnIndex("order_id")));
				ritem.setOrderCompany(cursor.getString(cursor.getColumnIndex("order_company")));
				ritem.setRStatus(cursor.getInt(cursor.getColumnIndex("rstatus")));
				ritem.setLastedTime(cursor.getString(cursor.getColumnIndex("lasted_time")));
				ritem.setEState(cursor.getInt(cursor.getColumnIndex("estate")));
				ritem.setHasNew(cursor.getInt(cursor.getColumnIndex("has_new")));
				ritem.setRemark(cursor.getString(cursor.getColumnIndex("remark")));
				ritem.setInsertTime(cursor.getLong(cursor.getColumnIndex("insert_time")));
				cursor.close();
				return ritem;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * 添加订单
	 * @return true:成功: false:失败
	 */
	public boolean addRItem(RItem ritem) {
		boolean isSuccess = true;
		SQLiteDatabase db = MainUI.dbHelper.getReadableDatabase();
		// insert_time is taken from the current clock here, so any insertTime already on the item
		// is ignored.
		long insertTime = (new Date()).getTime();
		String sql = "insert into remind(id, order_id, order_company, lasted_time, remark, "
				+ "rstatus, estate, has_new, insert_time) values(?,?,?,?,?,?,?,?,?)";
		try {
			db.execSQL(sql, new Object[]{ritem.getId(), ritem.getOrderId(), 
					ritem.getOrderCompany(), ritem.getLastedTime(), ritem.getRemark(), 
					ritem.getRStatus(), ritem.getEState(), ritem.getHasNew(), insertTime});
		} catch (Exception e) {
			// Any failure of the insert, such as a constraint error, is reported only as false.
			isSuccess = false;
		}
		return isSuccess;
	}
	
	/**
	 * 删除订单
	 * @return true:成功: false:失败
	 */
	public boolean deleteRItem(String id) {
		boolean isSuccess = true;
		SQLiteDatabase db = MainUI.dbHelper.getReadableDatabase();
		String sql = "delete from remind where id = ?";
		try {
			// execSQL reports no affected-row count, so deleting an id that does not exist still
			// returns true.
			db.execSQL(sql, new String[]{id});
		} catch (Exception e) {
			isSuccess = false;
		}
		return isSuccess;
	}
	
	/**
	 * 更新订单
	 * @return true:成功: false:失败
	 */
	public boolean updateRItem(RItem ritem) {
		boolean isSuccess = true;
		SQLiteDatabase db = MainUI.dbHelper.getReadableDatabase();
		// id and insert_time are not changed; the row is matched by id, and as with delete, an
		// unmatched id still returns true.
		String sql = "update remind set order_id = ?, order_company = ?, lasted_time = ?, "
				+ "remark = ?, rstatus = ?, estate = ?, has_new = ? where id = ?";
		try {
			db.execSQL(sql, new Object[]{ritem.getOrderId(), ritem.getOrderCompany(), ritem.getLastedTime(),
					ritem.getRemark(), ritem.getRStatus(), ritem.getEState(), 
					ritem.getHasNew(), ritem.getId()});
		} catch (Exception e) {
			isSuccess = false;
		}
		return isSuccess;
	}
	
}
