/*
 * Lets the user register a shipment to track. The user picks a company from the ExpressData
 * arrays, types or scans an order number, and adds an optional remark. The number is then checked
 * by querying it on a worker thread. A main-thread Handler parses the reply, and on success it
 * returns a Bundle of tracking fields to the calling activity with RESULT_OK and finishes. The
 * field checkingInstance keeps one check at a time, and retryCount chooses which failure tip is
 * shown. onCreate must run initContentView before initView, because initView looks up views in the
 * layout that initContentView installs.
 */
package com.jalnonia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnonia.zxing.CaptureActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AddRemind extends Activity {
	private EditText orderIdEditText;
	private EditText companyNameEditText;
	private EditText remarkText;
	private Handler queryHandler;
	private LayoutInflater inflater;
	private View contentView;
	private TextView titleBack;
	private LinearLayout remindChecking;
	private TextView addTips;
	private LinearLayout contentParent;
	/**
	 * Stays empty until a company is chosen in the dialog; while it is empty, the add button
	 * refuses to start a check.
	 */
	private String companyID = "";
	/**
	 * Set when the add button is clicked, then read by the worker thread and by the handler when
	 * it builds the result.
	 */
	private String orderID = "";
	/**
	 * Counts consecutive failed checks: failures one to three show the retry tip, and the fourth
	 * shows the final failure tip and resets the count to 0, so the cycle starts over.
	 */
	private int retryCount = 0;
	/**
	 * Is 0 when idle and 1 while a check is pending; it is raised on click and lowered on a
	 * validation reject, a duplicate, or when the handler receives a reply.
	 */
	private int checkingInstance = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		initContentView();
		initView();
		initHandler();
	}
	
	private void initContentView(){
		// Reuses the express_query layout and then adjusts it for adding: it changes the button
		// text and the title, and shows the remark box, the back control and the tips line.
		contentView = inflater.inflate(R.layout.express_query, null);
		((Button)contentView.findViewById(R.id.query_begin)).setText(R.string.add);
		((TextView)contentView.findViewById(R.id.title)).setText(R.string.remind_add_new);
		contentView.findViewById(R.id.remark_input).setVisibility(View.VISIBLE);
		titleBack = (TextView)contentView.findViewById(R.id.title_back);
		titleBack.setVisibility(View.VISIBLE);
		addTips = (TextView)contentView.findViewById(R.id.add_tips);
		addTips.setVisibility(View.VISIBLE);
		orderIdEditText = (EditText) contentView.findViewById(R.id.query_order_id);
		companyNameEditText = (EditText)contentView.findViewById(R.id.company_name);
		remarkText = (EditText) contentView.findViewById(R.id.remark_text);
		contentParent = (LinearLayout)contentView.findViewById(R.id.content_parent);
		remindChecking = (LinearLayout) contentView.findViewById(R.id.remind_checking);
		setContentView(contentView);
	}
	
	private void initHandler() {
		// The Handler is created on the UI thread during onCreate, so handleMessage runs there and
		// may touch views with the worker's result.
		queryHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle = msg.getData();
				// Holds an empty string when the worker's request threw, and the raw response text
				// otherwise.
				String result = bundle.getString("result");
				remindChecking.setVisibility(View.GONE);
				// Releases the one-check gate whatever the outcome, so the next click can start a
				// new check.
				checkingInstance--;
				if (!result.equals("")) {
					// A null parse result falls through to the same retry or failure tips as a
					// network error.
					ExpressOrder eo = UtilityTools.parseQueryResult(result);
					if (eo != null) {
						bundle = new Bundle();
						bundle.putString("orderId",orderID);
						bundle.putString("orderCompany",companyID);
						String lastedTime;
						// With an "ok" message, the latest time is the time of the last data
						// entry, or a placeholder when there are none; any other message stamps
						// the current local time instead.
						if (eo.getMessage().equalsIgnoreCase("ok")){
							List<EData> datas = eo.getDatas();
							if (datas == null || datas.size() == 0){
								lastedTime = "暂无";
							} else {
								lastedTime = datas.get(datas.size() - 1).getTime();
							}
						}else{
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	
							lastedTime = sdf.format(new Date(System.currentTimeMillis()));
						}
						int state = eo.getState();
						// Worked cases: state 0 with the limit check true gives rStatus 1; state 0
						// with it false gives 0; state 2 gives 3 whatever the limit check returns.
						if (ExpressRemind.checkRemindNumberLimits() && state <= 1){
							bundle.putInt("rStatus", 1);
						}
						else {
							bundle.putInt("rStatus", state <= 1 ? 0 : 3);
						}
						bundle.putString("lastedTime", lastedTime);
						bundle.putInt("eState", state);
						bundle.putInt("hasNew",0);
						bundle.putString("remark",remarkText.getText().toString());
						addTips.setText("单号验证成功！");
						// The intent only carries the extras back to the caller through setResult;
						// nothing is started with it.
						Intent intent = new Intent(AddRemind.this,ExpressRemind.class);
						intent.putExtras(bundle);
						((Activity)orderIdEditText.getContext()).setResult(Activity.RESULT_OK, intent);
						((Activity)orderIdEditText.getContext()).finish();
						return;
					}
				}
				if (retryCount < 3) {
					retryCount++;
					addTips.setText("当前网络不稳定，请重试");
				} else{
					retryCount = 0;
					addTips.setText("单号验证失败，请稍后重试");
				}
			}
		};
	}
	
	private void initView(){
		Button addRemind = (Button) findViewById(R.id.query_begin);
		addRemind.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// only one verification may run at a time
				if(checkingInstance <= 0){
					checkingInstance++;
					orderID = orderIdEditText.getText().toString().trim();
					// Missing fields are tested in order: an empty order number overrides the
					// company tip. The gate is released before each early return.
					if (orderID.equals("") || companyID.equals("")) {
						String tips = "请选择快递公司";
						if (orderID.equals(""))
							tips = "请输入快递单号";
						addTips.setText(tips);
						checkingInstance--;
						return;
					}
					// Reloads the stored reminders so the duplicate check sees both the current
					// list and the queue. The key has the form companyID_orderID, for example
					// "abc_123".
					ExpressRemind.loadRemindData();
					String itemId = companyID + "_" + orderID;
					if (ExpressRemind.getRItemIndexFromListById(itemId) != -1 || ExpressRemind.getRItemIndexFromQueueById(itemId) != -1){
						addTips.setText("该单号跟踪已存在");
						checkingInstance--;
						return;
					}
					remindChecking.setVisibility(View.VISIBLE);
					// Runs the network query off the main thread. Any exception becomes an empty
					// result, so the handler always gets exactly one message and clears the gate.
					Thread thread = new Thread(){
						@SuppressLint("HandlerLeak")
						public void run() {
							Message msg = new Message();
							String result;
							Bundle bundle = new Bundle();
							try {
								result = UtilityTools.getExpressResult(companyID, orderID);
								bundle.putString("result", result);
							} catch (Exception ex) {
								ex.printStackTrace();
								bundle.putString("result","");
							}
							msg.setData(bundle);
							queryHandler.sendMessage(msg);
						}
					};
					thread.start();
					addTips.setText("正在验证订单号(一般在30秒以内)，请稍候... ");
				}
			}
		});
		// Opens the scanner with request code 0; the scanned text comes back in onActivityResult.
		Button scanButton = (Button) findViewById(R.id.query_order_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(AddRemind.this, "请用手机横屏扫描", Toast.LENGTH_LONG).show();
				Intent intent = new Intent(AddRemind.this,
						CaptureActivity.class);
				((Activity)v.getContext()).startActivityForResult(intent, 0);
			}
		});
		titleBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((Activity)v.getContext()).setResult(Activity.RESULT_CANCELED);
				((Activity)v.getContext()).finish();
			}
		});
		// Tapping the background moves focus onto the container, which takes focus away from the
		// edit fields.
		contentParent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				contentParent.requestFocus();
			}
		});
		// The same listener serves both the company field and the select button. The chosen
		// position indexes ExpressID and ExpressName together, so those arrays must stay parallel.
		View.OnClickListener companyListener = new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setTitle("按拼音首字母排序");
				builder.setIcon(R.drawable.add_common_express);
				builder.setItems(ExpressData.ExpressName, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int position) {
						companyID = ExpressData.ExpressID[position];
						companyNameEditText.setText(ExpressData.ExpressName[position]);
					}	
				});
				AlertDialog ad = builder.create();
				ad.show();
			}	
		};
		companyNameEditText.setOnClickListener(companyListener);
		Button companySelect = (Button)contentView.findViewById(R.id.query_company_select);
		companySelect.setOnClickListener(companyListener);
	}
	
	/**
	 * Only request code 0 from the scanner is handled. A scan fills in the order field but does
	 * not start a check.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				String code = data.getStringExtra("Result");
				orderIdEditText.setText(code);
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "扫描失败！", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	
    @Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
