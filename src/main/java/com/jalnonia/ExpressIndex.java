/*
 * Shows the user's frequently used courier companies as a grid of logo cells followed by one
 * trailing add cell. The list lives in the "express_common" preference as a "##"-separated string
 * of company IDs and is seeded from ExpressData.CommonExpressID on first run. expressItem holds
 * the adapter rows and commonExpress maps grid position to company ID. Every add or delete updates
 * both of these and the stored string together so they stay aligned. Tapping a company hands its
 * ID to ExpressQuery and switches MainUI to the query tab, while getExpressIndex lazily builds the
 * static ID-to-index map that ExpressQuery also reads.
 */
package com.jalnonia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class ExpressIndex extends Activity {

	private GridView gridview;
	/**
	 * Adapter rows keyed "itemImage" (drawable id) and "itemText" (name); the add cell is always
	 * the last row, so company rows sit at indices 0..n-1.
	 */
	private ArrayList<HashMap<String, Object>> expressItem;
	/**
	 * Keys run contiguously from 0 so a grid position maps straight to the company ID at the same
	 * index in expressItem.
	 */
	private HashMap<Integer, String> commonExpress;
	/**
	 * Static so ExpressQuery can read it; stays null until getExpressIndex first runs.
	 */
	public static HashMap<String, Integer> ExpressMap = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.express_index);
		// initView must run first because initData sets the adapter on gridview and initListener
		// attaches to it.
		initView();
		initData();
		initListener();
	}
	
	private void initView(){
		gridview = (GridView) findViewById(R.id.common_express);
		
	}

	private void initData(){
		HashMap<String, Integer> expressMap = getExpressIndex();
		expressItem = new ArrayList<HashMap<String, Object>>();
		commonExpress = new HashMap<Integer, String>();
		int size = 0;
		SharedPreferences preference = getSharedPreferences("com.jalnonia", Context.MODE_PRIVATE);
		// common express IDs are stored as a "##"-separated list
		String expressCommons = preference.getString("express_common", "");
		// Example: "##a##b##" splits into "", "a", "b", since String.split drops trailing empty
		// strings; the leading empty entry is skipped by the check in the loop below.
		String[] commonExpressAppends = expressCommons.split("##");
		
		// An empty preference means no list was ever stored, so defaults are loaded and written
		// back as "##id1##id2##", the format later appends extend with "id##".
		if(expressCommons.equals("")){
			expressCommons += "##";
			for(int i = 0; i < ExpressData.CommonExpressID.length; i++){
				// The Integer from expressMap is unboxed into an int, so an ID absent from
				// ExpressData.ExpressID makes this throw NullPointerException.
				addItemToExpressItem(expressMap.get(ExpressData.CommonExpressID[i]));
				expressCommons += ExpressData.CommonExpressID[i] + "##";
				commonExpress.put(size, ExpressData.CommonExpressID[i]);
				size++;
			}
			preference.edit().putString("express_common", expressCommons).commit();
		}else{
			for(int i = 0; i < commonExpressAppends.length; i++){
				if(!commonExpressAppends[i].trim().equals("")){
					addItemToExpressItem(expressMap.get(commonExpressAppends[i]));
					commonExpress.put(size, commonExpressAppends[i]);
					size++;
				}
			}
		}
		// Appended after all companies so the listeners can treat position count-1 as the add
		// cell.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("itemImage", R.drawable.add_big_btn);
		map.put("itemText", "添加");
		expressItem.add(map);
		
		SimpleAdapter saImageItems = new SimpleAdapter(this,  
		        expressItem,  
		        R.layout.express_item,               
		        new String[]{"itemImage", "itemText"},    
		        new int[]{R.id.itemImage, R.id.itemText});
		
		gridview.setAdapter(saImageItems);	
	}
	
	/**
	 * ExpressLogo and ExpressName are read at the same index; the logo drawable is looked up by
	 * the name "<logo>_logo", and getIdentifier yields 0 when none exists.
	 */
	public void addItemToExpressItem(int index){
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("itemImage", getResources().getIdentifier(ExpressData.ExpressLogo[index] + "_logo","drawable", "com.jalnonia"));
		map.put("itemText", ExpressData.ExpressName[index]);
		expressItem.add(map);
	}
	
	public void initListener(){
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() { 	            
			@Override  
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {  
				int size = parent.getCount();
				// the last cell is the "add" button
				if(position == size - 1){
					AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
					builder.setTitle("按拼音首字母排序");
					builder.setIcon(R.drawable.add_common_express);
					builder.setItems(ExpressData.ExpressName, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int index) {
							// Companies already in the grid are skipped silently, so the picker
							// never creates duplicates.
							if(!commonExpress.containsValue(ExpressData.ExpressID[index])){
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("itemImage", getResources().getIdentifier(ExpressData.ExpressLogo[index] + "_logo","drawable", "com.jalnonia"));
								map.put("itemText", ExpressData.ExpressName[index]);
								// Inserted before the add cell so it stays last.
								expressItem.add(expressItem.size() - 1, map);
								((SimpleAdapter)gridview.getAdapter()).notifyDataSetChanged();
								
								SharedPreferences preference = gridview.getContext().getSharedPreferences("com.jalnonia", Context.MODE_PRIVATE);
								// Re-reads the stored string and appends "id##", keeping the
								// "##"-terminated format initData writes.
								String commonExpressAppend = preference.getString("express_common", "");
								commonExpressAppend += ExpressData.ExpressID[index] + "##";
								preference.edit().putString("express_common", commonExpressAppend).commit();
								// The new key equals the old size, which is the new cell's
								// position because keys are contiguous.
								commonExpress.put(commonExpress.size(), ExpressData.ExpressID[index]);			
							}
							
						}
					});
					builder.create().show();
				}else{
					if(commonExpress.get(position)!=null) {
						// The choice passes through this static field, which ExpressQuery.onResume
						// reads when its tab is shown.
						ExpressQuery.companyID = commonExpress.get(position);
						MainUI.setCurrentTab(MainUI.INDEX_QUERY);
					}
				}
	        }
		});
		
		gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() { 
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				int size = parent.getCount();
				// Final copy so the dialog listener can capture the position.
				final int pos = position;
				// The add cell cannot be deleted; returning true still consumes the long press so
				// no click follows.
				if(position < size - 1){
					new AlertDialog.Builder(view.getContext())
					.setTitle("删除")
					.setIcon(R.drawable.tips)
					.setMessage("是否删除此常用快递？")
					.setNegativeButton("取消",new DialogInterface.OnClickListener () {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setPositiveButton("确定", new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							expressItem.remove(pos);
							
							((SimpleAdapter)gridview.getAdapter()).notifyDataSetChanged();
							String express = commonExpress.get(pos);
							SharedPreferences preference = gridview.getContext().getSharedPreferences("com.jalnonia", Context.MODE_PRIVATE);
							String commonExpressAppend = preference.getString("express_common", "");
							// Drops this company's "id##" segment from the stored list.
							commonExpressAppend = commonExpressAppend.replaceAll(express + "##", "");
							preference.edit().putString("express_common", commonExpressAppend).commit();
							// shift the following entries down by one position
							int count = commonExpress.size();
							for (int i = pos + 1; i < count; i++) {
								String expressID = commonExpress.get(i);
								commonExpress.put(i-1, expressID);
							}
							commonExpress.remove(count - 1);
						}
					}).show();
				}
				return true;
			}
		});
		
		findViewById(R.id.title_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ExpressIndex.this, ExpressAll.class);
				v.getContext().startActivity(intent);
			}
		});
	}
	
	/**
	 * Built once from ExpressData.ExpressID; if an ID repeated, the later index would win.
	 */
	public static HashMap<String, Integer> getExpressIndex(){
		if(ExpressMap == null){
			ExpressMap = new HashMap<String, Integer>();
			for(int i = 0; i < ExpressData.ExpressID.length; i++){
				ExpressMap.put(ExpressData.ExpressID[i], i);
			}
		}
		return ExpressMap;
	}

}
