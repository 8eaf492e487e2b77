/*
 * Checks for a newer app version as soon as the screen opens. A worker thread posts the package
 * name, the version code and the type "update" to an update endpoint, and passes the reply to a
 * main-thread Handler. A null reply means the request failed, and an empty reply means no update.
 * Any other reply is split on "##" into a version and a download address, and the update button
 * opens that address.
 */
package com.jalnonia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class CheckUpdate extends Activity {
	/**
	 * Set only when the reply has at least two "##" parts; the update button's click reads it.
	 */
	private String newUrl = "";
	private Handler queryHandler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.check_update);
		initView();
		initHandler();
		// Runs after initHandler, so queryHandler already exists when the worker posts its reply.
		checkUpdate();
	}
	
	private void initView(){
		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((Activity)v.getContext()).finish();
			}
		});
		String version = UtilityTools.getVersionName(this);
		((TextView)findViewById(R.id.app_version)).setText(version+"版本");
	}
	
	private void initHandler(){
		queryHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				Bundle bundle = msg.getData();
				String result = bundle.getString("result");
				findViewById(R.id.update_check).setVisibility(View.GONE);
				findViewById(R.id.update_result).setVisibility(View.VISIBLE);
				if (result == null){ //检测失败
					((TextView)findViewById(R.id.update_text)).setText("网络有误，请稍后重试！");
					findViewById(R.id.update_btn).setVisibility(View.GONE);
				}else if (result.equals("")){
					findViewById(R.id.no_update).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.update_text)).setText("当前已是最新版本");
					findViewById(R.id.update_btn).setVisibility(View.GONE);
				}else{
					// response format: version##downloadUrl
					String[] infos = result.split("##");
					// A reply with fewer than two parts is treated the same as an empty one and
					// shows the up-to-date state.
					if (infos.length >= 2)
					{
						// A version with no dot gets ".0" appended for display, so "3" becomes
						// "3.0".
						if (infos[0].indexOf(".") == -1)
						{
							infos[0] += ".0";
						}
						((TextView)findViewById(R.id.update_text)).setText("检测到有新版本"+infos[0]);
						newUrl = infos[1];
					findViewById(R.id.update_btn).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent();      
				            intent.setAction(Intent.ACTION_VIEW);    
				            // Errors from parsing or opening the address, such as no app able to
				            // view it, are caught and the click does nothing.
				            try{
					            Uri content_url = Uri.parse(newUrl);   
					            intent.setData(content_url); 
					            startActivity(intent); 
				            }catch(Exception e){
				            	
				            }
						}
					});		
					}else{
						findViewById(R.id.no_update).setVisibility(View.VISIBLE);
						((TextView)findViewById(R.id.update_text)).setText("当前已是最新版本");
						findViewById(R.id.update_btn).setVisibility(View.GONE);
					}
				}
			}
		};
	}
	
	private void checkUpdate(){
		Thread thread = new Thread() {
			@SuppressLint("HandlerLeak")
			public void run() {
				// The result stays "" when the server returns nothing. It becomes null only when
				// POST throws, which lets the handler tell a failure from a no-update reply.
				String result = "";
				Map<String,String> params = new HashMap<String,String>();
				params.put("p",UtilityTools.mPackageName);
				params.put("v",UtilityTools.mVersionCode);
				params.put("t","update");
				try
				{
					result = UtilityTools.POST("https://update.example/express_udt.php",params);
				}catch(Exception e){
					result = null;
				}
				// String concatenation prints a null result as the text "null".
				Log.i("result",result + "test!!!");
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("result", result);
				msg.setData(bundle);
				queryHandler.sendMessage(msg);
			}
		};
		thread.start();
	}
}
