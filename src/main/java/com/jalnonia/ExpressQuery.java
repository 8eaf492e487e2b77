/*
 * Holds the order-query form: the user types or scans a tracking number and picks a courier, then
 * the query button starts QueryResult with both values. The chosen company is kept in the static
 * companyID, set here by the picker dialog or by ExpressIndex before it switches to this tab.
 * onResume refreshes the company name field from that ID through ExpressIndex.ExpressMap, so the
 * map must already be built by getExpressIndex. Scan results come back through onActivityResult
 * with request code 0.
 */
package com.jalnonia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalnonia.zxing.CaptureActivity;

public class ExpressQuery extends Activity {

	private LinearLayout contentParent;
	private EditText orderIdEditText;
	private EditText companyNameEditText;
	/**
	 * Static, so a choice made on another screen survives here; empty means no company has been
	 * chosen.
	 */
	public static String companyID = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.express_query);
		initView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(companyID!=null&&!companyID.equals("")) {
			// Converts the ID to an array index through ExpressMap, then to a display name;
			// companyID must be a key in that map.
			companyNameEditText.setText(ExpressData.ExpressName[ExpressIndex.ExpressMap.get(companyID)]);
		}
	}
	
	private void initView(){
		Button queryBegin = (Button) findViewById(R.id.query_begin);
		Button queryOrderScan = (Button) findViewById(R.id.query_order_scan);

		queryBegin.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String orderID = orderIdEditText.getText().toString().trim();
				// When both fields are empty, the missing order number message wins because it
				// overwrites the company message.
				if(orderID.equals("") || companyID.equals("")){
					String message = "请选择快递公司";
					if(orderID.equals("")){
						message = "请输入快递单号";
					}
					Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}else{
					
					Bundle bundle = new Bundle();
					// QueryResult receives the extras under the keys "company" and "order".
					bundle.putString("company", companyID);
					bundle.putString("order", orderID);
					Intent intent = new Intent(ExpressQuery.this, QueryResult.class);
					intent.putExtras(bundle);
					v.getContext().startActivity(intent);
				}
			}
		});
		
		queryOrderScan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(ExpressQuery.this, "请用手机横屏扫描", Toast.LENGTH_LONG).show();
				// Request code 0 matches the check in onActivityResult.
				Intent intent = new Intent(ExpressQuery.this, CaptureActivity.class);
				((Activity)v.getContext()).startActivityForResult(intent, 0);
			}
		});
		
		contentParent = (LinearLayout) findViewById(R.id.content_parent);
		contentParent.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Tapping the background moves focus onto the container and away from the text
				// fields.
				contentParent.requestFocus();	
			}
		});
		 
		// The company field and the select button share this picker.
		View.OnClickListener companyListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setTitle("按拼音首字母排序");
				builder.setIcon(R.drawable.add_common_express);
				builder.setItems(ExpressData.ExpressName, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int index) {
						// ExpressID and ExpressName are parallel arrays, so one index gives both
						// the ID and the name.
						companyID = ExpressData.ExpressID[index];
						companyNameEditText.setText(ExpressData.ExpressName[index]);			
					}
				});
				builder.create().show();
			}
		};
		
		// These lookups happen before any click can run, and the listeners above read the fields
		// only at click time.
		orderIdEditText = (EditText) findViewById(R.id.query_order_id);
		companyNameEditText = (EditText) findViewById(R.id.company_name);
		companyNameEditText.setOnClickListener(companyListener);
		findViewById(R.id.query_company_select).setOnClickListener(companyListener);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
        	if(resultCode == RESULT_OK){
        		String number = data.getStringExtra("Result");
        		// The scanned text goes straight into the order number field.
        		orderIdEditText.setText(number);
        	}else if(resultCode == RESULT_CANCELED){
        		Toast.makeText(this, "扫描失败！", Toast.LENGTH_SHORT).show();
        	}
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
