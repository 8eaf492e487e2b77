/*
 * Polls the tracking status of saved parcel orders on a background thread and posts a notification
 * when an order's latest record time changes. A second thread periodically posts to a remote
 * endpoint to refresh the query key and both polling intervals. A third thread fetches a list of
 * recommended apps and notifies about each one not installed, at most twice per package, tracked
 * in shared preferences. Clients bind to get ServiceBinder, which adds, reads and deletes reminder
 * items, toggles polling and reads the cached results and the '#'-separated new-progress marker.
 * Each loop checks DISABLED before its next pass.
 */
package com.jalnonia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;

import com.jalnonia.EData;
import com.jalnonia.ExpressOrder;
import com.jalnonia.MainUI;
import com.jalnonia.QueryResult;
import com.jalnonia.R;
import com.jalnonia.RItem;
import com.jalnonia.UtilityTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class RemindService extends Service {
	/**
	 * When false, the poll thread skips all queries but keeps sleeping; set through
	 * ServiceBinder.setServiceStatus.
	 */
	private boolean STATUS = true;
	private volatile boolean DISABLED = false; //stops the worker threads when set (onDestroy).
	/**
	 * Guarded by the ServiceBinder instance's monitor: its synchronized methods lock it, and the
	 * poll thread copies the list under the same lock.
	 */
	private List<RItem> remindList = new ArrayList<RItem>();
	/**
	 * Raw query result per "company_orderId", filled when new progress is found and removed with
	 * its item.
	 */
	private Hashtable<String,String> resultContent = new Hashtable<String,String>();

	private ServiceBinder serviceBinder = new ServiceBinder();
	private NotificationManager notificationMgr;
	private int Frequence = 20; //minutes between status checks.
	private int AdListFrequence = 12; //12 Hours
	/**
	 * Ids each followed by '#', e.g. "sf_12#yt_34#"; static, so shared by every instance of the
	 * service.
	 */
	private static String itemsHasNew = ""; //use for indicate which item has new data.
	private static HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>(); //images of recommended apps by name.
	
	@Override
	public IBinder onBind(Intent intent) {
		return serviceBinder;
	}
	
	@SuppressWarnings("deprecation")
	private void displayNotificationMessage(String message,String title,Intent intent) {

		Notification notification = new Notification(R.drawable.ic_launcher, message, System.currentTimeMillis());
		notification.defaults |= Notification.DEFAULT_SOUND; //set default sound.
		notification.defaults |= Notification.DEFAULT_VIBRATE; //vibrate.
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.ledOnMS = 500;
		notification.ledOffMS = 4000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras become
		// the latest intent's; the fixed notify id likewise replaces any earlier notification.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, message);
		notificationMgr.notify(R.id.app_notification_id, notification);
	}

	public void onCreate() {
		super.onCreate();

		notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		new Thread(new Runnable(){
			@Override
			public void run() {
				int counter = 0;
				while(!DISABLED ) {
					
					try {						
						if ( STATUS ){											
							ExpressOrder orderObj = null;
							int totalCounter = 0,before_i=0;
							String msg = "";
							String itemResult = "";
							List<RItem> remindList; //this pass works on a copy: the binder changes the list meanwhile.
							// The copy is shallow: it holds the same RItem objects, so the setters
							// below change the items the binder returns.
							synchronized (serviceBinder) { remindList = new ArrayList<RItem>(RemindService.this.remindList); }
							for (int i = 0; i < remindList.size(); i++) {
								RItem remindItem = remindList.get(i);
								// Only items whose state is at most 1 are queried; the rest are
								// skipped on every pass.
								if ( remindItem.getEState() <= 1 ){
									//retry the query up to 3 times.
									counter = 0;
									itemResult = "";
									// Up to three tries per item, stopping at the first response
									// that parses to a non-null order.
									while(counter < 3 ){
										counter++;
										try {
											itemResult = UtilityTools.getExpressResult(remindItem.getOrderCompany(), remindItem.getOrderId());
										} catch (RuntimeException e) {
											itemResult = ""; //network failure: counts as a failed try.
										}
										
										orderObj = UtilityTools.parseQueryResult(itemResult);										
										if ( orderObj != null )
											break;
									}
																
									// Needs status 1 and at least one record; the last record in
									// the list is taken as the latest.
									if ( orderObj != null && orderObj.getStatus() == 1 && 
											orderObj.getDatas() != null && orderObj.getDatas().size() > 0 ){
										EData tData = orderObj.getDatas().get( orderObj.getDatas().size() - 1 );
										String ltime = tData.getTime();
										//lasted record time compare to current record.
										if ( !ltime.equalsIgnoreCase(remindItem.getLastedTime()) ){
											String itemId = remindItem.getOrderCompany() +"_"+ remindItem.getOrderId();
											
											// Prefixing '#' bounds each id on both sides: for
											// "xa_1#", "#xa_1#" does not contain "#a_1#", so "a_1"
											// is still added.
											if ( ("#"+itemsHasNew).indexOf("#"+itemId+"#") == -1 )
												itemsHasNew = itemsHasNew + itemId + "#";
																					
											resultContent.put(itemId, itemResult);
											
											remindList.get(i).setEState(orderObj.getState());
											remindList.get(i).setLastedTime(ltime);
											// msg and before_i keep the last changed item; they
											// are used only when exactly one item changed.
											totalCounter++;
											msg = tData.getContext();
											before_i = i;
										}										
									}
								}								
								
							}// -- end for loop
							
							// One change opens QueryResult for that order; several open MainUI
							// with a count summary.
							if ( totalCounter > 0 ){
								if ( totalCounter == 1 ){
									msg = "快递单号" + remindList.get(before_i).getOrderId() + ": " + msg;
									
									Intent intent = new Intent(RemindService.this, QueryResult.class);
									Bundle bundle = new Bundle();							
									bundle.putString("company", remindList.get(before_i).getOrderCompany());
									bundle.putString("order",remindList.get(before_i).getOrderId());
									bundle.putString("from", "service");
									intent.putExtras(bundle);									
									displayNotificationMessage(msg,"消息速递",intent);
								}
								else{
									msg = totalCounter + "个快递单号有了新的进度。";
									Bundle bundle = new Bundle();								
									bundle.putString("from", "service");
									Intent intent = new Intent(RemindService.this, MainUI.class);
									intent.putExtras(bundle);
									displayNotificationMessage(msg,"消息速递",intent);
								}
									
							}
						}
						
							// Default 20 minutes is 1,200,000 ms; a new Frequence from the key
							// thread applies from the next sleep.
							Thread.sleep(Frequence*(1000*60));
					} catch (InterruptedException e) {}
					
				}
			}			
		}).start();
		
		//thread for get the key, reset the Frequency.
		initGetKeyFrequence();
		
		//initGet AppList from domain.
		initGetAppList();
		
	}//--end.onCreate()
	
	/**
	 * Every 6 hours, once mPackageName is set, posts package, version, current key and poll
	 * minutes; the reply is split on "##" into key, poll minutes and ad-list hours, where "_"
	 * leaves a field unchanged.
	 */
	public void initGetKeyFrequence(){
		//run thread for get the key of query.
		new Thread(new Runnable(){
			@Override
			public void run() {
				while( !DISABLED ){
					String verRes = "";					
					
					if ( !UtilityTools.mPackageName.equals("") ){
						try
						{						
							Map<String, String> paramPair = new HashMap<String,String>();
			                paramPair.put("p", UtilityTools.mPackageName);
			                paramPair.put("v", UtilityTools.mVersionCode);
			                paramPair.put("k", UtilityTools.QUERY_KEY);
			                paramPair.put("f", Frequence+"");
			                paramPair.put("t","key_freq");
							
			        		// A failed post leaves verRes empty, so the parsing below is skipped.
			        		verRes = UtilityTools.POST("https://express-update.example/express_udt.php", paramPair);							
						}catch(Exception e){
							
						}
						
						try{
							if(!verRes.equals("")){
								String vals[];				
								vals = verRes.split("##");
								if ( vals.length >= 3 ){
									// A key needs at least 10 characters; it is stored trimmed,
									// while MainUI's handler receives the untrimmed field.
									if ( !vals[0].equals("_") && vals[0].length() >= 10 ){
										UtilityTools.QUERY_KEY = vals[0].trim();
										Message m = new Message();
										Bundle bundle = new Bundle();
										bundle.putString("result", vals[0]);
										m.setData(bundle);
										m.what = R.id.key;
										if ( MainUI.queryHandler != null )
											MainUI.queryHandler.sendMessage(m);								
									}							
									if ( !vals[1].equals("_") ){
										// Non-positive values are ignored; a NumberFormatException
										// ends parsing, e.g. "KEY##abc##6" sets the key but leaves
										// AdListFrequence.
										int tFreq = Integer.parseInt( vals[1].trim());
										Frequence = ( tFreq > 0 ) ? tFreq : Frequence;
									}
									if ( !vals[2].equals("_") ){
										int tFreq = Integer.parseInt( vals[2].trim());
										AdListFrequence = ( tFreq > 0 ) ? tFreq : AdListFrequence;
									}
								}				
							}							
						}catch(Exception e){
							
						}
						
					}//-- end if mPackageName is not empty.
	
					try {
						// 360*60*1000 = 21,600,000 ms.
						Thread.sleep(360*60*1000); //6 hours.
					} catch (InterruptedException e) {
						e.printStackTrace();
					}				
				}				
			}			
		}).start();
	}
	
	/**
	 * Each cycle waits 30 minutes, fetches and processes the list, then waits AdListFrequence
	 * hours.
	 */
	public void initGetAppList(){
		new Thread(new Runnable(){
			@Override
			public void run() { 
				while( !DISABLED ){
					try {
						Thread.sleep(30*60*1000);//sleep 30mins.
						String result = UtilityTools.getAdList();					
						if ( result != null && !result.equals("") ){
							ArrayList<HashMap<String,String>> mlist = UtilityTools.parseAdList(result);
							if ( mlist.size() > 0 ){
								// Preferences and package manager come from MainUI.getInstance().
								SharedPreferences preference = MainUI.getInstance().getSharedPreferences("com.jalnonia", Context.MODE_WORLD_READABLE);
								String appList = preference.getString("app_list", "");
								
								HashMap<String, Integer> userApps = new HashMap<String, Integer>();
								List<PackageInfo> list = MainUI.getInstance().getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);
								//将用户安装的软件包名存入到userApps，以便与配置文件对比。
								for(PackageInfo packageInfo : list){  
							        String packageName = packageInfo.packageName;
							        userApps.put(packageName, 1);
							    }	
								for ( int i= 0; i < mlist.size(); i++ ){
									HashMap<String,String> mInfo = mlist.get(i);
									// Entries with fewer than four keys are skipped; packageName,
									// words, name and url are read below.
									if ( mInfo.size() >= 4 ){//包含了必须的四个属性（大小写区分）。
										String packageName = mInfo.get("packageName");
										// Notifies only for packages not installed and not yet
										// marked "_2##" in app_list.
										if ( userApps != null && !userApps.containsKey(packageName) && appList.indexOf(packageName+"_2##") == -1 ){  
											String msg = mInfo.get("words");
											if ( msg.equals("")) 
												msg = "发现新事物！";
											String ltitle = mInfo.get("name");
											String lurl = mInfo.get("url");
											
									    	Intent intent = new Intent();
									    	intent.setAction(Intent.ACTION_VIEW);
									    				 
									    	try{
									    		Uri content_url = Uri.parse(lurl);
										    	intent.setData(content_url);
										    	displayNotificationMessage(msg, "消息速递："+ltitle, intent);
										    	//打上tag，说明这个包名消息已经提醒过一次了。
										    	if (appList.indexOf(packageName+"_1##") == -1 )
										    		appList = appList + packageName +"_1##";
										    	else									    		
										    		appList = appList.replaceAll(packageName+"_1##", packageName+"_2##");
										    	
										    	// commit() writes synchronously, so the mark
										    	// persists before the next wait.
										    	preference.edit().putString("app_list", appList).commit();
										    	
										    	// Waits AdListFrequence hours between notifications
										    	// but not after the last entry; 12 hours is
										    	// 43,200,000 ms.
										    	if ( i < mlist.size() - 1 )
										    		Thread.sleep(AdListFrequence*(1000*60*60)); //every AdListFrequence hours get a message.
									    	}catch(Exception e){										    		
									    	}
									    	
										}
									}
								}								
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}//try catch to sleep 30mins.
					
					try {
						Thread.sleep(AdListFrequence*(1000*60*60)); //AdListFrequence hours.
					} catch (InterruptedException e) {
						e.printStackTrace();
					}//try catch to sleep AdListFrequence hours.
				}
			}			
		}).start();
	}

	/**
	 * Returns null when nothing is cached under name.
	 */
	public static Bitmap getCacheImage(String name) {
		return imageCache.get(name);
	}

	public static void removeCacheImage(String name) {
		imageCache.remove(name);
	}

	/**
	 * No thread is interrupted, so each stops only after its current sleep ends.
	 */
	public void onDestroy() {
		DISABLED = true;
		super.onDestroy();
	}

	/**
	 * Its synchronized methods share this binder's lock with the poll thread's list copy.
	 */
	@SuppressWarnings("unused")
	public class ServiceBinder extends Binder implements RemindDataInterface {
		public String getXMLResultAsStringById(String id){
			if( resultContent.containsKey(id) ){
				return resultContent.get(id);
			}
			return null;
		}//get the content for parser where store all order result which being intercepted.
		
		@SuppressWarnings("null")
		public synchronized String getRemindItemData(String id){
			String data = null;
			for (int i = 0; i < remindList.size(); i++) {
				if ( remindList.get(i).getId().equals(id) ){					
					RItem item = remindList.get(i);
					data = item.getEState() + "_" + item.getLastedTime();
					break;
				}
			}
			return data;
		}
		
		/**
		 * Expects "company_order_state_time" split on '_'; fields past the fourth are ignored.
		 * Every matching item is updated only when its stored time sorts at or before the new one,
		 * e.g. stored "10:05" and incoming "09:50" leave it unchanged yet still return true. A
		 * non-numeric state throws, is caught and returns false.
		 */
		public synchronized boolean saveRemindItem(String data){
			String[] items = data.split("_");
			int len = items.length;
			
			if ( len >= 4 ){
				try{
					boolean find = false;
					
					String sId = items[0] +"_"+ items[1];
					
					for (int i = 0; i < remindList.size(); i++) {
						if ( remindList.get(i).getId().equals(sId) ){
							find = true;
							//保存最近的一条记录。									
							String tempTime = remindList.get(i).getLastedTime();
							//将两个时间进行比较（检查时间，其实是更新时间）
							if ( tempTime.compareTo(items[3]) <= 0 ){
								remindList.get(i).setEState( Integer.parseInt(items[2]) );
								remindList.get(i).setLastedTime(items[3]);
							}							
						}
					}
					// No item with this id: a new one is added from the four fields.
					if (!find){
						RItem item = new RItem();
						item.setId(sId);
						item.setOrderCompany(items[0]);
						item.setOrderId(items[1]);
						item.setEState(Integer.parseInt(items[2]));
						item.setLastedTime(items[3]);
						remindList.add(item);
					}
					
					return true;
				}catch(Exception e){
					e.printStackTrace();
				}				
			}
			return false;		
		}//end method: saveRemindItem
		
		/**
		 * Not synchronized; the poll thread reads STATUS at the start of each pass.
		 */
		public boolean setServiceStatus(boolean status){
			STATUS = status;			
			return true;
		}//end method: setServiceStatus
		
		/**
		 * Removes the first item with this id and its cached result; returns true even when no
		 * item matches, and leaves itemsHasNew unchanged.
		 */
		public synchronized boolean deleteRemindItem(String id){
			
			for (int i = 0; i < remindList.size(); i++) {
				if ( remindList.get(i).getId().equals(id) ){
					remindList.remove(i);
					if( resultContent.containsKey(id)  )
						resultContent.remove(id);
					break;
				}
			}
			return true;
		}
		
		//get New Symbol Items.
		public String getNewSymbolItems(){
			return itemsHasNew;
		}
		//remove item's new symbol.
		public boolean removeItemNewSymbol(String item){
			// Removes every occurrence of the id followed by '#'.
			itemsHasNew = itemsHasNew.replaceAll(item+"#", "");
			return true;
		}
	}
	
}
