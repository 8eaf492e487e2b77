/*
 * Hosts the app's five screens as tabs inside a TabActivity and switches them through a row of
 * radio buttons instead of the TabHost's own indicators. onCreate creates the remind table, builds
 * the tabs and buttons, and reads saved preferences. It then picks the start tab and starts a
 * background request, binds and starts the remind service, and registers a minute-tick receiver.
 * The widgets, curIndex, the handler, the service binder and the database helper are static so
 * other classes can reach them. Server replies come back through queryHandler, which writes them
 * into the "com.jalnonia" preferences that initData reads again on later resumes.
 */
package com.jalnonia;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.jalnonia.service.MyBroadcastReceiver;
import com.jalnonia.service.RemindDataInterface;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.HashMap;
import java.util.Map;

public class MainUI extends TabActivity{

	
	/**
	 * Tags must be unique within the TabHost; tabs are addressed by index, which follows the
	 * addTab order in initTab.
	 */
	private final static String TAB_EXPRESS = "tab_express";
	private final static String TAB_QUERY = "tab_query";
	private final static String TAB_REMIND = "tab_remind";
	private final static String TAB_HISTORY = "tab_history";
	private final static String TAB_MORE = "tab_more";
	
	/**
	 * Static so that the static setCurrentTab can reach them; they hold the views of the most
	 * recently created instance.
	 */
	private static RadioButton tabExpress,tabQuery,tabRemind,tabHistory,tabMore;
	private static TabHost tabHost;
	private LayoutInflater inflater;
	/**
	 * Screen density scale factor, 0 until initDeviceParam runs from onCreate.
	 */
	public static float DENSITY = 0.f;
	/**
	 * Set by onServiceConnected and cleared on disconnection; the sync thread in initService polls
	 * it until it is non-null.
	 */
	public static RemindDataInterface remindService;
	public static DataBaseHelper dbHelper;
	private View contentView;
	/**
	 * Lets the first onResume skip the refresh, because onCreate has just called initData and
	 * initService itself.
	 */
	private boolean isFirst = true;

	/**
	 * These values must match the order in which initTab adds the tabs, since they are passed
	 * straight to TabHost.setCurrentTab.
	 */
	public static final int INDEX_EXPRESS =  0;
	public static final int INDEX_QUERY = 1;
	public static final int INDEX_REMIND = 2;
	public static final int INDEX_HISTORY = 3;
	public static final int INDEX_MORE = 4;

	/**
	 * Created in initView on the UI thread; the thread started by updateData posts its reply here
	 * so preference and view updates run on that thread.
	 */
	public static Handler queryHandler;
	private ServiceConnection serviceConnection;
	private MyBroadcastReceiver myReciever;
	
	/**
	 * Static, so within one process a recreated activity reopens on the last selected tab.
	 */
	private static int curIndex = 0;
	private static MainUI MainInstance = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	
        super.onCreate(savedInstanceState);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Must run before setContentView, which comes a few lines later; Android rejects window
        // features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.initDeviceParam();

        // rstatus 0 marks an order that is still being tracked; only those rows are pushed to the
        // service in initService.
        String createDBsql = "create table if not exists remind(id varchar(80) primary key,order_id varchar(30), order_company varchar(20), lasted_time varchar(25), remark text, rstatus integer, estate integer, has_new integer, insert_time integer)";
        dbHelper = new DataBaseHelper(this, createDBsql);
        contentView = inflater.inflate(R.layout.main_tab,null);
        setContentView(contentView);
    
        // initTab must run before initView and the setCurrentTab call below, since both use the
        // tabHost it assigns.
        initTab();
        initView();				
        initData();
        
        String from = "";
        
        Bundle extras = getIntent().getExtras();
        if(extras!=null){
        	from = extras.getString("from");	
        }
        
        // getString returns null when the extra is missing, hence the null check; a launch with
        // from=service opens the remind tab.
        if(from!=null&&from.equals("service")){
        	curIndex = INDEX_REMIND;
        }
    	
        tabHost.setCurrentTab(curIndex);
        // Must follow initView, because the request thread posts its result to queryHandler, which
        // initView creates.
        updateData();
        initService();
        registerReciever();
        initAdvertise();
		UmengUpdateAgent.update(this);
		
		MainInstance = this;


	}

	@Override
	public void onResume(){
		super.onResume();
		// Re-syncs the radio buttons and visible tab with curIndex, which the static setCurrentTab
		// may have changed from another screen.
		setCurrentTab(curIndex);
		if(!isFirst){//非首次加载时，每次onResume都会被调用
			// Rereads preferences that queryHandler may have changed; the service is rebound only
			// if the connection has not been established or was lost.
			initData();
			if(remindService == null){
				initService();
			}
		}else{
			isFirst = false;
		}
		MobclickAgent.onResume(this);
	}
	
	public static MainUI getInstance(){
		return MainInstance;
	}

	private void initTab(){

		tabHost = getTabHost();
        TabHost.TabSpec spec; // Resusable TabSpec for each tab

        Intent intent;

        intent = new Intent(this, ExpressIndex.class);
        spec = tabHost.newTabSpec(TAB_EXPRESS).setIndicator("Tab1").setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent(this, ExpressQuery.class);
        spec = tabHost.newTabSpec(TAB_QUERY).setIndicator("Tab2").setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent(this, ExpressRemind.class);
        spec = tabHost.newTabSpec(TAB_REMIND).setIndicator("Tab3").setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent(this, ExpressHistory.class);
        spec = tabHost.newTabSpec(TAB_HISTORY).setIndicator("Tab4").setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent(this, ExpressMore.class);
        spec = tabHost.newTabSpec(TAB_MORE).setIndicator("Tab5").setContent(intent);
        tabHost.addTab(spec);
	}
	
	private void initView(){

		// Each listener checks exactly one button, unchecks the other four, stores the index in
		// curIndex and shows the matching tab.
		tabExpress = (RadioButton) findViewById(R.id.main_tab_express);
		tabQuery = (RadioButton) findViewById(R.id.main_tab_query);
		tabRemind = (RadioButton) findViewById(R.id.main_tab_remind);
		tabHistory = (RadioButton) findViewById(R.id.main_tab_history);
		tabMore = (RadioButton) findViewById(R.id.main_tab_more);

		tabExpress.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				tabExpress.setChecked(true);
				tabQuery.setChecked(false);
				tabRemind.setChecked(false);
				tabHistory.setChecked(false);
				tabMore.setChecked(false);
				curIndex = INDEX_EXPRESS;
		        tabHost.setCurrentTab(curIndex);
			}
		});

		tabQuery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				tabExpress.setChecked(false);
				tabQuery.setChecked(true);
				tabRemind.setChecked(false);
				tabHistory.setChecked(false);
				tabMore.setChecked(false);
				curIndex = INDEX_QUERY;
		        tabHost.setCurrentTab(curIndex);
			}
		});

		tabRemind.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				tabExpress.setChecked(false);
				tabQuery.setChecked(false);
				tabRemind.setChecked(true);
				tabHistory.setChecked(false);
				tabMore.setChecked(false);
				curIndex = INDEX_REMIND;
		        tabHost.setCurrentTab(curIndex);
			}
		});
		
		tabHistory.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				tabExpress.setChecked(false);
				tabQuery.setChecked(false);
				tabRemind.setChecked(false);
				tabHistory.setChecked(true);
				tabMore.setChecked(false);
				curIndex = INDEX_HISTORY;
		        tabHost.setCurrentTab(curIndex);
			}
		});
		
		tabMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				tabExpress.setChecked(false);
				tabQuery.setChecked(false);
				tabRemind.setChecked(false);
				tabHistory.setChecked(false);
				tabMore.setChecked(true);
				curIndex = INDEX_MORE;
		        tabHost.setCurrentTab(curIndex);
		        // Opening this tab hides the "new" marker and moves any flag still at "0" (set by
		        // queryHandler when an item first appears) to "1", so initData will not show the
		        // marker again.
		        contentView.findViewById(R.id.main_tab_new_tv).setVisibility(View.INVISIBLE);
		        
				SharedPreferences prferences = tabMore.getContext().getSharedPreferences("com.jalnonia", MODE_PRIVATE);
				if(prferences.getString("hasShowADTab", "").equals("0")){
					prferences.edit().putString("hasShowADTab", "1").commit();
				}	
				
				if(prferences.getString("hasShowTaoTaoTab","").equals("0")){
					prferences.edit().putString("hasShowTaoTaoTab", "1").commit();
				}
			}
		});


		queryHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// msg.what selects the handling: R.id.key carries a bare key, R.id.recommand a
				// "##"-separated record; both read the text from the "result" bundle entry.
				String result = msg.getData().getString("result");
				
				switch(msg.what){
				
				case R.id.key:
					try{
						if(!result.equals("")){
							SharedPreferences prferences = tabMore.getContext().getSharedPreferences("com.jalnonia", MODE_PRIVATE);
							prferences.edit().putString("ekey", result).commit();
							UtilityTools.QUERY_KEY = result;			
						}
					}catch (Exception e) {
					}
					
					break;
				case R.id.recommand:
						// Needs at least three fields, where "_" means "no value". Example:
						// "abcdefghijk##1##u" saves the 11-character key, sets recomand to 1 and
						// saves recomandUrl "u". An empty reply splits into one field and changes
						// nothing.
						String[] values = result.split("##");
					if(values.length>=3){
						try{
							SharedPreferences prferences = tabMore.getContext().getSharedPreferences("com.jalnonia", MODE_PRIVATE);
							if(!values[0].equals("_")&&values[0].length()>10){
								prferences.edit().putString("ekey", values[0]).commit();
								UtilityTools.QUERY_KEY = values[0];
							}
							if(!values[1].equals("_")){
								// A non-numeric second field throws here; the catch below then
								// skips the URL and adWall fields too.
								int isShow = Integer.parseInt(values[1]);
								prferences.edit().putInt("recomand", isShow).commit();
								if(isShow == 1){//初次推荐
									if(!prferences.getString("hasShowTaoTaoTab","").equals("1")){
										prferences.edit().putString("hasShowTaoTaoTab", "0").commit();
										contentView.findViewById(R.id.main_tab_new_tv).setVisibility(View.VISIBLE);
									}
									
								}
							}else{
								prferences.edit().putInt("recomand", 0).commit();
							}
							if(!values[2].equals("_")){
								prferences.edit().putString("recomandUrl", values[2]).commit();
							}
							
							// The optional fourth field is stored as adWall; the value "2" enables
							// UtilityTools.isShow and flags the extra tab the first time it
							// appears.
							if(values.length>=4){
								prferences.edit().putString("adWall", values[3]).commit();
								if(values[3].equals("2")){
									UtilityTools.isShow = true;
									if(!prferences.getString("hasShowADTab","").equals("1")){
										//第一次出现
										prferences.edit().putString("hasShowADTab","0").commit();
										contentView.findViewById(R.id.main_tab_new_tv).setVisibility(View.VISIBLE);
									}
								}
							}
						}catch (Exception e) {
						}
	
					}
					break;
				}
			}
		};
		
	}
	
	// 切换到当前页
	public static void setCurrentTab(int tab){
		
		// Unchecks every button, then checks the one for tab. Any other value leaves all of them
		// unchecked but is still handed to the TabHost. The static fields are only assigned in
		// onCreate, so this must not be called before then.
		tabExpress.setChecked(false);
		tabQuery.setChecked(false);
		tabRemind.setChecked(false);
		tabHistory.setChecked(false);
		tabMore.setChecked(false);
		
		switch (tab) {
		case INDEX_EXPRESS:
			tabExpress.setChecked(true);
			break;
		case INDEX_QUERY:
			tabQuery.setChecked(true);
			break;
		case INDEX_REMIND:
			tabRemind.setChecked(true);
			break;
		case INDEX_HISTORY:
			tabHistory.setChecked(true);
			break;
		case INDEX_MORE:
			tabMore.setChecked(true);
			break;
		default:
			break;
		}
		
		curIndex = tab;
        tabHost.setCurrentTab(curIndex);
	}

	
	// 获取系统、设备参数，且在获取后存储。
	public void initDeviceParam() {
		DENSITY = this.getResources().getDisplayMetrics().density;	
	}
	
	private void initService(){
		try{
			// The connection object is created once and reused, so onDestroy unbinds the same
			// instance that was bound.
			if(serviceConnection == null){
				serviceConnection = new ServiceConnection() {

					@Override
					public void onServiceConnected(ComponentName arg0, IBinder localBinder) {
						remindService = (RemindDataInterface) localBinder;
					}

					@Override
					public void onServiceDisconnected(ComponentName arg0) {
						remindService = null;
					}
				};
			}
			
			//绑定并初始化remindService
	    	Intent intentBind = new Intent("com.jalnonia.service.RemindService");
			// BIND_AUTO_CREATE creates the service if needed; the startService call below keeps it
			// running after this activity unbinds.
			bindService(intentBind, serviceConnection, Context.BIND_AUTO_CREATE);
	        //启动service
	        Intent intentStart = new Intent();
	        intentStart.setAction("com.jalnonia.service.RemindService");
	        startService(intentStart);
	        
	        //初始化本地闹钟ui数据RemindItems,即对外部透明、对内提供服务的数据
	        ExpressRemind.loadRemindData();
	        
	        /**
	         * 等待Service绑定成功，并同步数据。
	         */
	        (new Thread(new Runnable() {	
				@Override
				public void run() {
					// Polls every five seconds until the binder arrives, then sends each tracked
					// item as id_estate_lastedTime. For example, id "a1" with estate 2 and time
					// "t" becomes "a1_2_t".
					boolean flag = true;
					while(flag){
						if(remindService != null){
		        	        for(int i = 0; i < ExpressRemind.remindItems.size(); i++){
		        	        	RItem rItem = ExpressRemind.remindItems.get(i);
		        	        	String lastedTime = rItem.getLastedTime();
		        	        	if(rItem.getRStatus() == 0) //只同步跟踪中的订单
		        	        		remindService.saveRemindItem(rItem.getId()+"_"+rItem.getEState()+"_"+lastedTime);
		        	        }
		        	        
							flag = false;
						}else{
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			})).start();
	       
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void updateData(){
		UtilityTools.mVersionCode = UtilityTools.getVersionCode(this);
		UtilityTools.mPackageName = UtilityTools.getPackgeName(this);
			new Thread(){
			@SuppressLint("HandlerLeak")
			@Override
			public void run() {
				// If POST throws, res stays empty; the message is still sent, and the handler
				// ignores it because fewer than three fields result.
				String res = "";
				Map<String ,String> map = new HashMap<String,String>();
				map.put("p", UtilityTools.mPackageName);
				map.put("v", UtilityTools.mVersionCode);
				map.put("k", UtilityTools.QUERY_KEY);
				map.put("t", "recommand");
				try{
					res = UtilityTools.POST("https://update.example/express_udt.php", map);
				}catch (Exception e) {
				}
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("result", res);
					msg.setData(bundle);
					msg.what =  R.id.recommand;
					queryHandler.sendMessage(msg);
					
					//获取推荐应用的下载链接
					SharedPreferences prferences = tabHost.getContext().getSharedPreferences("com.jalnonia", MODE_PRIVATE);
					String url = prferences.getString("download_url", "");
					long ctime = prferences.getLong("download_url_date", 0);
					long atime = System.currentTimeMillis();
					long ztime = (atime-ctime);//距上次更新的时间间隔，604800000即为7天的毫秒数
					
			        if(url.equals("")||ztime>604800000){//获取推荐应用地址
			        	// Makes up to three attempts, and an empty answer counts as one of them.
			        	// An exception ends the loop early. The date is only stored on success, so
			        	// a failed refresh is retried on the next run.
			        	int mcounts = 0;
			        	while(mcounts<3){
			        		try{
				        		String nurl = UtilityTools.getAppDownloadURL(url);
								if(!nurl.equals("")){//保证url更新成功后才记录更新时间
									prferences.edit().putString("download_url", nurl).commit();
									prferences.edit().putLong("download_url_date", System.currentTimeMillis()).commit();
									break;
								}					
								mcounts++;
			        		}catch (Exception e) {
			        			break;
							}
			        	}

			        }
			}
		}.start();
	}

	
	
	private void initData(){
		// Seeds "history" with "##" when it is empty and restores the saved key. adWall defaults
		// to "1", so isShow stays false until the server has sent "2".
		SharedPreferences ePreferences = getSharedPreferences("com.jalnonia", MODE_PRIVATE);     
		String url = ePreferences.getString("history", "");
		if(url.equals("")){
			ePreferences.edit().putString("history", "##").commit();
		}	
		url = ePreferences.getString("ekey", "");
		if(!url.equals("")){
			UtilityTools.QUERY_KEY = url;
		}
		url = ePreferences.getString("adWall", "1");
		try{
			UtilityTools.isShow = url.equals("2");
			// A flag of "0" means an item was flagged but the More tab has not been opened since,
			// so the marker is shown again.
			if(ePreferences.getString("hasShowADTab", "").equals("0")||ePreferences.getString("hasShowTaoTaoTab","").equals("0")){
				contentView.findViewById(R.id.main_tab_new_tv).setVisibility(View.VISIBLE);
			}		
		}catch (Exception e) {
		}

	}
	
	private void registerReciever(){
		// ACTION_TIME_TICK is sent once a minute and only reaches receivers registered in code,
		// which is why it is registered here rather than in the manifest.
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		myReciever = new MyBroadcastReceiver();
		registerReceiver(myReciever, filter);

	}
	public void initAdvertise(){
	}
	
	@Override
	protected void onDestroy() {
		// Releases the binding and receiver set up in onCreate; the service itself keeps running
		// because it was also started.
		unbindService(serviceConnection);
		unregisterReceiver(myReciever);
		super.onDestroy();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Pairs with the MobclickAgent.onResume call in onResume.
		MobclickAgent.onPause(this);
	}
}
