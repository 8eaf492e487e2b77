/*
 * Lists delivery companies read from the "stream" asset, one row each with logo, name, phone and
 * website. Each asset key is mapped through the ExpressIndex index map into the ExpressData
 * arrays. Tapping a row opens a dialog to dial the number, open the website, or close. The phone
 * and website fields hold the values of the last tapped row, and the dialog callback reads them.
 */
package com.jalnonia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

public class ExpressAll extends Activity{
	private ArrayList<HashMap<String,Object>> companyItem;
	private ListView listView;
	/**
	 * Positions match the dialog callback: 0 dials, 1 opens the website, and 2 has no branch, so
	 * choosing it only closes the dialog.
	 */
	private final String[] Commands = {"拨号","访问官网","返回"};
	private String phone = "";
	private String website = "";
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.express_all);
		initView();
		initData();
		initListener();
	}
	
	private void initView(){
		listView = (ListView)findViewById(R.id.company_list);
	}
	
	private void initData(){
		HashMap<String,Integer> expressMap = ExpressIndex.getExpressIndex();
		companyItem = new ArrayList<HashMap<String,Object>>();
		try {
			// each asset line: companyKey \t website \t phone
			Scanner sc = new Scanner(getResources().getAssets().open("stream"));
			while (sc.hasNextLine()){
				String line = sc.nextLine();
				// Lines with fewer than three tab-separated fields are skipped.
				String[] info = line.trim().split("\t");
				if (info.length >= 3){
					HashMap<String,Object> map = new HashMap<String,Object>();
					// Unboxing the Integer from a key absent from the map throws a
					// NullPointerException. The outer catch handles it, and reading stops there.
					int index = expressMap.get(info[0]);
					// Looks up the drawable named after the logo entry plus "_logo"; getIdentifier
					// returns 0 when no such drawable exists.
					map.put("companyLogo", getResources().getIdentifier(ExpressData.ExpressLogo[index]+"_logo", "drawable", "com.jalnonia"));
					map.put("companyName", ExpressData.ExpressName[index]);
					map.put("companyPhone", info[2]);
					map.put("companyWebsite", info[1]);
					companyItem.add(map);
				}
			}
			sc.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		// Map keys and view ids are matched by position in the two arrays.
		SimpleAdapter saImageItems = new SimpleAdapter(this,
				companyItem,
				R.layout.express_all_item,
				new String[] {"companyLogo", "companyName","companyPhone","companyWebsite"},
				new int[] {R.id.company_logo, R.id.company_name,R.id.company_phone,R.id.company_website});
		listView.setAdapter(saImageItems);
	}
	
	private void initListener(){
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){   
			public void onItemClick(AdapterView<?> parent, View v, int itemPosition, long rowId){
				// Reads the tapped row's displayed phone and website into the fields the dialog
				// callback uses.
				phone = ((TextView)v.findViewById(R.id.company_phone)).getText().toString();
				website = ((TextView)v.findViewById(R.id.company_website)).getText().toString();	
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setTitle("快速操作");
				builder.setIcon(R.drawable.tab_settings_normal);
				builder.setItems(Commands, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int position) {
						if (position == 0){
							String alertString = "无法启动拨号器，\n已为您复制了电话号码";
							// A call is tried only for a number that PhoneNumberUtils accepts.
							// When the call starts, the method returns. Otherwise the number is
							// copied to the clipboard and a toast says why: the number was
							// unusable, or the call could not start.
							if (PhoneNumberUtils.isGlobalPhoneNumber(phone)){
								alertString = "您的手机不支持直接拨号,\n已为您复制了电话号码";
								try{
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_CALL);
									intent.setData(Uri.parse("tel:" + phone)); 
									startActivity(intent);
									return;
								}catch(Exception ex){
								}
							}
							ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							cm.setText(phone);
							Toast toast = Toast.makeText(getApplicationContext(), alertString, Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}else if(position == 1){
							Intent intent = new Intent();      
				            intent.setAction(Intent.ACTION_VIEW);    
				            try{
					            Uri content_url = Uri.parse(website);   
					            intent.setData(content_url); 
					            startActivity(intent); 
					        }catch(Exception e){
				            }
						}
					}
				});
				AlertDialog ad = builder.create();
				ad.show();
			} 
		});
		// The back control closes this list.
		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((Activity)v.getContext()).finish();
			}
		});
	}
}
