/*
 * Shows the tracking result for one courier order. onCreate reads company, order and source from
 * the intent extras, then startQuery either replays cached XML from MainUI.remindService (only on
 * the first query, when the source is "service") or fetches it on a background thread. Both paths
 * post a Message whose "result" string queryHandler handles on the UI thread: it parses it into
 * expressOrder, builds the timeline rows, retries a failed parse, and syncs the matching
 * ExpressRemind entry, the remind service and the database. queryInstance counts pending queries
 * so that refresh is ignored meanwhile, and the add-remind button turns the loaded expressOrder
 * into a new RItem.
 */
package com.jalnonia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class QueryResult extends Activity {
	
	//传入参数
	private String companyID, orderNumber;
	/**
	 * A value of "service" lets the first query use the service's cached XML; it is set to null
	 * after that use, so later queries go to the network.
	 */
	private String queryFrom;
	//显示文字区域
	private TextView resultCompany, resultOrder, resultState, resultRemark;
	//返回按钮
	private TextView titleBack;
	//结果显示区域、加载区域
	private LinearLayout resultList, resultLoading, queryRefresh, addRemind, remarkArea;
	//文本显示
	private TextView resultTextView;
	
	/**
	 * Also works as a marker: the worker thread posts exactly this string on failure, and the
	 * handler compares against it to tell a network error from response data.
	 */
	private final String ERROR_MSG = "网络有误，请稍后重试！";
	private LayoutInflater inflater;
	private Handler queryHandler;
	
	/**
	 * Counts parse-failure retries of the current query; the handler resets it to 0 once a query
	 * finishes without retrying.
	 */
	private int retryCount = 0;
	/**
	 * Raised before each user-started query (here and in refresh) and lowered once when the
	 * handler finishes; retries neither raise nor lower it, so it stays balanced.
	 */
	private int queryInstance = 0;
	
	/**
	 * Stays null until a response parses; the add-remind button refuses to add while it is null.
	 */
	private ExpressOrder expressOrder = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		setContentView(inflater.inflate(R.layout.query_result, null));
		
		Bundle bundle = this.getIntent().getExtras();
		companyID = bundle.getString("company");
		orderNumber = bundle.getString("order");
		queryFrom = bundle.getString("from");
		
		initView();
		initListener();
		
		initHandler();
		
		// The counter is raised before the first query so that refresh clicks are ignored until
		// the handler has processed the result.
		retryCount = 0;
		queryInstance++;

		startQuery();
	}
	
	private void initView() {
		resultTextView = (TextView)findViewById(R.id.result_textview);
		resultCompany = (TextView)findViewById(R.id.result_company);
		resultOrder = (TextView)findViewById(R.id.result_order);
		resultState = (TextView)findViewById(R.id.result_state);
		titleBack = (TextView)findViewById(R.id.title_back);
		resultRemark = (TextView)findViewById(R.id.result_remark);
		resultLoading = (LinearLayout)findViewById(R.id.query_loading);
		resultList = (LinearLayout)findViewById(R.id.result_list);
		queryRefresh = (LinearLayout)findViewById(R.id.query_refresh);
		addRemind = (LinearLayout)findViewById(R.id.add_remind);
		remarkArea = (LinearLayout)findViewById(R.id.remark_area);
		
	}
	
	private void initHandler() {
		// The Handler is created on the UI thread, so handleMessage runs there and may update
		// views with results posted from the worker thread.
		queryHandler = new Handler() {
        	@Override
        	public void handleMessage(Message msg) {
        		super.handleMessage(msg);
        		String result = msg.getData().getString("result");
        		resultTextView.setVisibility(View.VISIBLE);
        		if (result.equals(ERROR_MSG)) {  //直接显示错误提示
        			resultTextView.setText(result);
        		} else {
        			expressOrder = UtilityTools.parseQueryResult(result);
        			//初始化为 暂无，防止接口没有返回数据
        			resultState.setText("暂无");
        			if (expressOrder == null) { //xml解析失败, 最多重试3次。
        				// The early return skips the cleanup at the end, so the loading view stays
        				// shown. Failed parses with retryCount 0, 1 and 2 retry, raising it to 3;
        				// a fourth failure shows the error, so there are at most four attempts.
        				if (retryCount < 3) {
        					resultTextView.setText("网络不稳定，正在刷新重试！");
        					retryCount++;
        					startQuery();
        					return;
        				} else {
        					resultTextView.setText("返回数据有误，请稍后重试！");
        				}
        			} else {
        				//获取物流状态
	        			if (expressOrder.getMessage().equalsIgnoreCase("ok")) {
	        				// Only an "ok" message hides the text view and draws the timeline; any
	        				// other message is shown verbatim by the else branch.
	        				resultTextView.setVisibility(View.GONE);
	        				resultState.setText(UtilityTools.mapStateCode2String(expressOrder.getState()));
	        				List<EData> datas = expressOrder.getDatas();
	        				// Clearing first keeps a refresh from appending to the previous
	        				// timeline.
	        				resultList.removeAllViews(); //只显示本次结果（刷新时去掉上次的记录）
	        				for(int i=0; i<datas.size(); i++) {
	        					View item = inflater.inflate(R.layout.result_item, null);
	        					// The first row gets the begin icon and middle rows the passed
	        					// icon. The last row gets "now" while state is below 2, otherwise
	        					// "end". A one-row list gets only the begin icon, because i==0 is
	        					// tested first.
	        					if (i==0) { //第一个状态
	        						item.findViewWithTag("item_icon").setBackgroundResource(R.drawable.express_begin);
	        					} else if (i==datas.size()-1) { //最后一个
	        						if (expressOrder.getState() < 2) 
	        							item.findViewWithTag("item_icon").setBackgroundResource(R.drawable.express_now);
	        						else
	        							item.findViewWithTag("item_icon").setBackgroundResource(R.drawable.express_end);
	        					} else {
	        						item.findViewWithTag("item_icon").setBackgroundResource(R.drawable.express_passed);
	        					}
	        					
	        					((TextView)item.findViewWithTag("item_time")).setText(datas.get(i).getTime());
	        					((TextView)item.findViewWithTag("item_context")).setText(datas.get(i).getContext());
	        					resultList.addView(item);
	        					// Separators go only between rows, e.g. three rows get two
	        					// separators.
	        					if (i < datas.size()-1) {
	        						resultList.addView(getItemSpliter());
	        					}
	        				}
        
	        				// The same companyID_orderNumber key is used by the remind list, the
	        				// service cache and the search history.
	        				String rid = companyID + "_" + orderNumber;
	        				int rIndex = ExpressRemind.getRItemIndexFromListById(rid);
	        				if (rIndex != -1) {
	        					 
        						MainUI.remindService.removeItemNewSymbol(rid); //去掉notification提醒
	        					ExpressRemind.remindItems.get(rIndex).setHasNew(0);
		        				ExpressRemind.remindItems.get(rIndex).setEState(expressOrder.getState());
		        				String lastedTime = "";
		        				if (datas.size() > 0) {
		        					// The last entry's time is taken as the newest and becomes the
		        					// item's latest time.
		        					lastedTime = datas.get(datas.size()-1).getTime();
		        					ExpressRemind.remindItems.get(rIndex).setLastedTime(lastedTime); //更新时间
		        				}
		        				
		        				// State 2 or above ends tracking: rStatus becomes 3 and the
		        				// service drops the item. Otherwise, for an item with rStatus 0
		        				// and a known time, the service stores "rid_state_time", e.g.
		        				// company_123_1_time.
		        				if (expressOrder.getState() >= 2) { // 该订单结束
		        					ExpressRemind.remindItems.get(rIndex).setRStatus(3);
		        					MainUI.remindService.deleteRemindItem(rid);
		        				} else if (!lastedTime.equals("") && ExpressRemind.remindItems.get(rIndex).getRStatus() == 0) { //跟踪中的订单更新记录最新的时间
		        					MainUI.remindService.saveRemindItem(rid+"_"+expressOrder.getState()+"_"+lastedTime);
		        				}
		        				//更新数据库
		        				RItemDao ritem_dao = new RItemDao();
		        				// Writes the updated in-memory item back to the remind table.
		        				ritem_dao.updateRItem(ExpressRemind.remindItems.get(rIndex));
	        				}
	        			} else 
	        				resultTextView.setText(expressOrder.getMessage());
        			}
        		}
        		// Shared cleanup for every outcome that does not retry: error text, bad data, a
        		// non-ok message or a drawn timeline.
        		retryCount = 0;
        		resultLoading.setVisibility(View.INVISIBLE);
        		queryInstance--;
        	}
        };  
	}
	
	private void startQuery() {
		//查询参数检查
		if (companyID == null || orderNumber == null)
			return;
		resultCompany.setText(ExpressData.ExpressName[ExpressIndex.ExpressMap.get(companyID)]);
		resultOrder.setText(orderNumber);
		
		String rid =  companyID + "_" + orderNumber;
		String xml_result = null;
		//如果是从物流助手来，就看service里面是否有缓存
		if (queryFrom != null && queryFrom.equals("service")) {
			//queryFrom 只用于第一次查询，以后几次不需要判断
			queryFrom = null;
			// Cached XML is only looked up on this first query from the service.
			xml_result = MainUI.remindService.getXMLResultAsStringById(rid);
		}
		
		// Cached XML goes through the same handler as a network result; the remark area is only
		// filled on this path.
		if (xml_result != null && !xml_result.equals("")) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("result", xml_result);
			msg.setData(bundle);
			queryHandler.sendMessage(msg);
			//显示备注
			try {
				// An exception while reading the remark is ignored and leaves the remark area as
				// it was.
				int rIndex = ExpressRemind.getRItemIndexFromListById(rid);
				if (rIndex == -1)
					resultRemark.setText("无");
				else {
					String remark = ExpressRemind.remindItems.get(rIndex).getRemark();
					if (remark.equals(""))
						remark = "无";
					resultRemark.setText(remark);
				}
				remarkArea.setVisibility(View.VISIBLE);
			} catch (Exception e) {
			}
		} else {
			// The fetch runs off the UI thread; any exception is replaced by ERROR_MSG so the
			// handler always receives a "result".
			new Thread() {
				@SuppressLint("HandlerLeak") public void run() {
					Message msg = new Message();
					Bundle bundle = new Bundle();
					try {
						String result = UtilityTools.getExpressResult(companyID, orderNumber);
						bundle.putString("result", result);
					} catch (Exception e) {
						e.printStackTrace();
						bundle.putString("result", ERROR_MSG);
					}
					msg.setData(bundle);
					queryHandler.sendMessage(msg);
				}
			}.start();
			
			// Only the network path records history and bumps hasChange, and it does so on every
			// fetch, including refreshes and retries.
			addHistory(rid); //添加历史记录
			ExpressHistory.hasChange++; //触发更新
		}
	}

	public void initListener() {
		titleBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Reads the original intent extra because queryFrom has already been cleared.
				// Coming from the service, back opens MainUI instead of finishing.
				if ("service".equals(getIntent().getStringExtra("from"))) {
					Intent intent = new Intent(QueryResult.this, MainUI.class);
					v.getContext().startActivity(intent);
				} else {
					((Activity)v.getContext()).finish();
				}
			}
			
		});
		
		queryRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A refresh starts only when no query is pending.
				if (queryInstance <= 0) {
					queryInstance++;
					resultLoading.setVisibility(View.VISIBLE);
					startQuery();
				}			
			}
			
		});
		
		addRemind.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String tips; 
				// Without a parsed order nothing is added; if a query is still running, the tip
				// asks the user to wait.
				if (expressOrder != null) {
					//添加需要先加载列表，防止添加错误
					ExpressRemind.loadRemindData();
					
					// Data is reloaded first and both the list and the queue are checked, so the
					// same order cannot be added twice.
					String rid = companyID + "_" + orderNumber;
					if (ExpressRemind.getRItemIndexFromListById(rid) == -1 && 
							ExpressRemind.getRItemIndexFromQueueById(rid) == -1) {
						String lastedTime = "";
						int state = expressOrder.getState();
						if (expressOrder.getMessage().equalsIgnoreCase("ok")) {	
	        				
	        				List<EData> datas = expressOrder.getDatas();
	        				if (datas == null || datas.size() == 0)
	        					lastedTime = "暂无";
	        				else
	        					lastedTime = datas.get(datas.size()-1).getTime(); //最新一条记录的时间
	        			} else  { //接口返回信息不为ok
	        				// A response that is not "ok" has no timeline, so the current clock
	        				// time stands in as the latest time.
	        				SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");   
	        				Date curDate = new Date(System.currentTimeMillis());//获取当前时间   
	        				lastedTime = formatter.format(curDate);
	        			}
						RItem ritem = new RItem();
						ritem.setId(rid);
						ritem.setOrderId(orderNumber);
						ritem.setOrderCompany(companyID);
						//添加数量超过最大值时，未结束的订单不启动跟踪
						if (ExpressRemind.checkRemindNumberLimits() && state <= 1) {
							// When the limit is reached and the order is unfinished (state 0 or
							// 1), it is stored with rStatus 1. Otherwise rStatus is 0 for
							// unfinished orders and 3 for finished ones; e.g. state 2 gives 3
							// whether or not the limit is reached.
							ritem.setRStatus(1);
							tips = "添加成功, 但跟踪未启动";
						} else {
							ritem.setRStatus(state<=1?0:3);
							tips = "添加成功";
						}
						
						ritem.setLastedTime(lastedTime);
						ritem.setEState(state);
						ritem.setHasNew(0);
						ritem.setRemark("");
						
						//添加到单例
						if (ExpressRemind.addRemindItem(ritem)) {
							//添加到队列
							ExpressRemind.remindQuene.add(ritem);
						} else 
							tips = "服务忙，添加失败";
					} else 
						tips = "跟踪已存在";
				} else {
					tips = "添加失败";
					if (queryInstance > 0)
						tips += ", 请等待查询结束";
				}
				// One centered toast reports every outcome of the add attempt.
				Toast toast = Toast.makeText(getApplicationContext(), tips, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			};
			
		});
	}
	
	/**
	 * Builds the 2dp full-width line placed between timeline rows.
	 */
	public TextView getItemSpliter() {
		TextView spliter = new TextView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, UtilityTools.dp2px(2));
        spliter.setBackgroundColor(getResources().getColor(R.color.item_spliter));
        spliter.setText("");
        spliter.setLayoutParams(lp);
        return spliter;
	}
	
	/**
	 * History is one string of "##rid_time" entries, newest first, stored under "history" in
	 * shared preferences.
	 */
	public void addHistory(String rid) {
		//更新历史记录
		SharedPreferences preference = getSharedPreferences("com.jalnonia", Context.MODE_PRIVATE);
		String history = preference.getString("history", "");
		if (history.indexOf("##"+rid) != -1) { //之前搜索过
			// Drops any earlier entry for this rid. Pattern.quote makes characters in rid match
			// literally, and [^#]+ stops at the next entry.
			history = history.replaceAll("##"+Pattern.quote(rid)+"_[^#]+", "");
		}
		// Every stored entry starts with "##", so split yields one empty leading element. With 50
		// entries the length is 51 and the oldest entry is dropped, together with the trailing
		// "##" of the empty history, so after prepending the new one at most 50 remain.
		if (history.split("##").length > 50) //最多保存50条
			history = history.replaceAll("##[^#]+(##)?$", "");
		
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");   
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间   
		// The new entry is prepended, so the oldest entry sits at the end, where the cap trims.
		history = "##" + rid + "_" + formatter.format(curDate) + history;
		preference.edit().putString("history", history).commit(); //写入sp
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
