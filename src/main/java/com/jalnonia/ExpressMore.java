/*
 * Builds the "more" screen, a set of rows that each open a screen or run one action: exit, about,
 * update check, ad wall, QR scan and social share. A recommend row is set up once in initView from
 * the "recomand" and "recomandUrl" preferences. The ad row's visibility is re-read from "adWall"
 * on every onResume. A QR scan is started with request code 0, and onActivityResult opens the
 * scanned text as a URI with ACTION_VIEW.
 */
package com.jalnonia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnonia.zxing.CaptureActivity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.wqmobile.sdk.WQAdView;

public class ExpressMore extends Activity {

	private TextView exitBtn;
	private FrameLayout aboutUs;
	private FrameLayout checkUpdate;
	private FrameLayout qrCode;
	private FrameLayout shareSocial;
	private FrameLayout adRecommand;
	private FrameLayout recommand;
	/**
	 * Filled in initView and read later by the recommend row's click listener.
	 */
	private String recommandUrl = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.express_more);
		initView();
		initListener();
	}
	
	private void initView(){
		exitBtn = (TextView) findViewById(R.id.exit_btn);
		aboutUs = (FrameLayout) findViewById(R.id.about_us);
		checkUpdate = (FrameLayout) findViewById(R.id.check_update);
		recommand = (FrameLayout) findViewById(R.id.recommand);
		adRecommand = (FrameLayout) findViewById(R.id.ad_recommand);
		qrCode = (FrameLayout) findViewById(R.id.qr_code);
		shareSocial = (FrameLayout) findViewById(R.id.share_social);

		SharedPreferences preference = getSharedPreferences("com.jalnonia", Context.MODE_PRIVATE);
		int recom = preference.getInt("recomand", 0);
		// The row is only made visible and clickable when the flag is nonzero and a non-empty URL
		// is stored.
		if(recom != 0){
			recommandUrl = preference.getString("recomandUrl", "");
			if(!recommandUrl.equals("")){
				this.recommand.setVisibility(View.VISIBLE);
				recommand.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						// Passed to Recommand under the key "url".
						bundle.putString("url", recommandUrl);
						Intent intent = new Intent(ExpressMore.this, Recommand.class);
						intent.putExtras(bundle);
						v.getContext().startActivity(intent);
					}
				});
			}
		}
	
	}
	private void initListener(){
		exitBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(v.getContext())
				.setTitle("退出")
				.setIcon(R.drawable.tips)
				.setMessage("确定要退出吗？")
				.setNegativeButton("取消",new DialogInterface.OnClickListener () {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton("退出", new DialogInterface.OnClickListener() {
					
					// Finishes the activity found through the exit button's context.
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						((Activity)exitBtn.getContext()).finish();
					}
				}).show();
			}
		});
		
		aboutUs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ExpressMore.this, AboutUs.class);
				v.getContext().startActivity(intent);
			}
		});
		
		checkUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ExpressMore.this, CheckUpdate.class);
				v.getContext().startActivity(intent);
			}
		});
		
		adRecommand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The CookieSyncManager singleton is created before the ad wall opens.
				CookieSyncManager.createInstance(adRecommand.getContext());
				WQAdView.openAdWall(adRecommand.getContext(), UtilityTools.WEI_ADSLOT, UtilityTools.WEI_ACOUNT_KEY);
			}
		});
		
		qrCode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Request code 0 matches the check in onActivityResult.
				Intent intent = new Intent(ExpressMore.this, CaptureActivity.class);
				((Activity)v.getContext()).startActivityForResult(intent, 0);
			}
		});
		
		shareSocial.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The share link comes from the "download_url" preference, with a fixed page as
				// the fallback when it is unset.
				String url = 
						shareSocial.getContext().getSharedPreferences("com.jalnonia", Context.MODE_PRIVATE)
						.getString("download_url", "http://www.paojiao.cn/android/su/6192.html");
				String s = "这个工具很实用，查快递、寄快递都很方便，分享给大家！" + url;
				UMServiceFactory.shareTo((Activity)v.getContext(), s, null);
			}
		});
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
        	if(resultCode == RESULT_OK){
        		// The scanner returns its text under the extra "Result", which is treated as a URI
        		// to view.
        		String url = data.getStringExtra("Result");
        		// If no app can handle the URI, startActivity throws, and the catch shows an error
        		// toast instead.
        		try{
	        		Intent intent = new Intent();
	        		intent.setAction(Intent.ACTION_VIEW);
	        		intent.setData(Uri.parse(url));
	        		qrCode.getContext().startActivity(intent);
        		}catch(Exception e){
        			Toast.makeText(this, "二维码有误！", Toast.LENGTH_SHORT).show();
        		}
        	}else if(resultCode == RESULT_CANCELED){
        		Toast.makeText(this, "扫描失败！", Toast.LENGTH_SHORT).show();
        	}
        }
    }
	
	@Override
	public void onResume() {
		super.onResume();
		String adWall = getSharedPreferences("com.jalnonia", Context.MODE_PRIVATE)
				.getString("adWall", "1");
		// "1" is the default, so the row stays hidden unless "2" was stored; any other value
		// leaves visibility unchanged.
		if(adWall.equals("1")){
			adRecommand.setVisibility(View.GONE);
		}else if(adWall.equals("2")){
			adRecommand.setVisibility(View.VISIBLE);
		}
	}
}
