/*
 * Shows the user's tracked express orders as a vertical list of inflated rows, each followed by a
 * blank spacer, inside remindItemList. The item data lives in the static remindItems list, loaded
 * once from RItemDao and shared by every instance of the screen. Every row's views are found again
 * later by string tags built from the item id "<company>_<order>". Edits to a row are written back
 * through RItemDao and reported to MainUI.remindService. Items with status 0 are the ones handed
 * to that service.
 */
package com.jalnonia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ExpressRemind extends Activity 
{
	private LinearLayout remindItemList;
	private LinearLayout remindLoading;
	private LinearLayout noRemind;
	private TextView titleBtn;
	private LayoutInflater inflater;
	/**
	 * Cap on items with status 0, counted across remindItems and remindQuene by
	 * checkRemindNumberLimits.
	 */
	public static final int MAX_REMIND = 10;
	/**
	 * Static, so it stays true for later instances too. It is set only when createRemindItems
	 * draws a non-empty list, and it gates the row refresh in onResume.
	 */
	private static boolean isCreated = false;
	/**
	 * The id column is the key and holds "<company>_<order>", the same id that onActivityResult
	 * builds.
	 */
	public static final String CreateRemindTable = "create table if not exists remind(id varchar(80) primary key,order_id varchar(30), order_company varchar(20), lasted_time varchar(25), remark text, rstatus integer, estate integer, has_new integer, insert_time integer)";
	/**
	 * Items waiting to be drawn. onResume inserts each one at position 0, so a queue of [A, B]
	 * ends up with B above A. checkRemindNumberLimits also counts queued items with status 0.
	 */
	public static List<RItem> remindQuene = new ArrayList<RItem>();
	/**
	 * Stays null until loadRemindData runs; every static helper here assumes it has been loaded.
	 */
	public static List<RItem> remindItems = null;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(R.layout.express_remind);
			
		// Order matters here. loadRemindData must run before createRemindItems reads remindItems.
		// initListener must run before addRemindItemView attaches the listener fields, or the rows
		// would get null listeners.
		initView();
		loadRemindData();
		initListener();
		createRemindItems();
		remindQuene.clear(); //queued items are in remindItems and were drawn above
		
		remindLoading.setVisibility(View.INVISIBLE);
	}
	
	public void onResume()
	{
		super.onResume();
		
		// Drains the queue front to back, inserting each row at the top of the list.
		if(remindQuene.size() > 0)
		{
			while(remindQuene.size() > 0)
			{
				addRemindItemView(remindQuene.get(0),0,false);
				remindQuene.remove(0);
			}
			noRemind.setVisibility(View.GONE);
		}
		
		// Refreshes the rows already drawn so the highlight, state and time follow the service's
		// latest data.
		if(isCreated)
		{
			// With no service the string stays empty, so "#" + "" never contains "#<id>#" and only
			// the hasNew flag decides the branch.
			String itemsWithNewMessage = "";
			if(MainUI.remindService != null)
			{
				itemsWithNewMessage = MainUI.remindService.getNewSymbolItems();
			}
			for(int i = 0; i < remindItems.size(); i++)
			{
				RItem item = remindItems.get(i);
				// The "area_" tag (and "new_") is set only when a row was drawn highlighted. Rows
				// first drawn plain return null here and are skipped.
				LinearLayout remindArea = (LinearLayout)remindItemList.findViewWithTag("area_" + item.getId());
				if(remindArea != null)
				{
					// The plain branch runs only when hasNew is 0 and the id is not among the
					// service's "<id>#" entries. An item that is not yet opened stays highlighted.
					if(item.getHasNew() == 0&&("#"+itemsWithNewMessage).indexOf("#"+item.getId()+"#")==-1 )
					{
						remindArea.setBackgroundResource(R.drawable.item_bg);
						remindItemList.findViewWithTag("new_"+item.getId()).setVisibility(View.GONE);
						((TextView)remindArea.findViewWithTag("remind_state")).setText(UtilityTools.mapStateCode2String(item.getEState()));
						((TextView)remindArea.findViewWithTag("remind_time")).setText(item.getLastedTime());
					}
					else
					{
						remindArea.setBackgroundResource(R.drawable.new_item_bg);
						int pad = UtilityTools.dp2px(15);
						remindArea.setPadding(pad, pad, pad, pad);
						remindItemList.findViewWithTag("new_"+item.getId()).setVisibility(View.VISIBLE);
						// The data has the form "<stateCode>_<time>": part 0 is parsed as an int and
						// part 1 is shown as the time.
						String info = MainUI.remindService == null ? null : MainUI.remindService.getRemindItemData(item.getId());
						if(info != null)
						{
							String str[] = info.split("_");
							((TextView)remindArea.findViewWithTag("remind_state")).setText(UtilityTools.mapStateCode2String(Integer.parseInt(str[0])));
							((TextView)remindArea.findViewWithTag("remind_time")).setText(str[1]);
						}
						// The flag is set in memory only and not written to the database; opening the
						// item clears it.
						remindItems.get(i).setHasNew(1);
					}
				
					// Status 3 or above is final, so the toggle button is hidden and the label is
					// forced to status 3's text.
					if(item.getRStatus() >= 3)
					{
						remindItemList.findViewWithTag("statusBtn_" + item.getId()).setVisibility(View.GONE);
						((TextView)remindItemList.findViewWithTag("status_" + item.getId())).setText(UtilityTools.mapRemindStatus2String(3));
					}
				}
			}
		}
	}

	private void initView()
	{
		remindItemList = (LinearLayout)findViewById(R.id.remind_item_list);
		remindLoading = (LinearLayout)findViewById(R.id.remind_loading);	
		noRemind = (LinearLayout)findViewById(R.id.no_remind);
		titleBtn = (TextView)findViewById(R.id.title_btn);
	}

	public static void loadRemindData()
	{
		// Loads only once per process; later calls keep the cached list, even across new activity
		// instances.
		if(remindItems == null)
		{
			RItemDao rItemDao = new RItemDao();
			remindItems = rItemDao.findAll();
		}
	}
	
	public void initListener()
	{
		// Clicking the list background takes focus away from an open remark EditText, which makes
		// editFocusChangeListener save it.
		remindItemList.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				remindItemList.requestFocus();
			}
		});
		
		goDetailListener = new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				// The tag is the item id. For example, "sf_123" splits into company "sf" and order
				// "123".
				String str = (String)v.getTag();
				String info[] = str.split("_");
				
				Bundle b = new Bundle();
				b.putString("company", info[0]);
				b.putString("order", info[1]);
				
				Intent transIntent = new Intent();
				transIntent.setClass(ExpressRemind.this, QueryResult.class);
				transIntent.putExtras(b);
				
				// The detail screen is opened only if the id is still in remindItems.
				int index = getRItemIndexFromListById(str);
				if(index != -1)
				{
					// Opening a highlighted item clears its flag, persists that change and removes
					// the highlight and badge.
					if(remindItems.get(index).getHasNew() != 0)
					{
						remindItems.get(index).setHasNew(0);
						RItemDao ritem_dao = new RItemDao();
						ritem_dao.updateRItem(remindItems.get(index));
						remindItemList.findViewWithTag("new_" + str).setVisibility(View.GONE);
						remindItemList.findViewWithTag("area_" + str).setBackgroundResource(R.drawable.item_bg);
					}
					v.getContext().startActivity(transIntent);
				}
			}
		};
		
		cancelListener = new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				final String str = (String)v.getTag();
				// The index is taken when the dialog opens and is used later when the user
				// confirms.
				final int index = getRItemIndexFromListById(str);
				new AlertDialog.Builder(v.getContext()).setTitle("删除").setIcon(R.drawable.tips).setMessage("是否删除该跟踪项？")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() 
				{				
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						
					}
				}).setPositiveButton("确定", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						if(index != -1)
						{
							RItemDao ritem_dao = new RItemDao();
				    		// Memory, the service and the views change only after the database
				    		// delete reports success.
				    		if(ritem_dao.deleteRItem(remindItems.get(index).getId()))
				    		{
				    			MainUI.remindService.deleteRemindItem(remindItems.get(index).getId());
				    			remindItems.remove(index);
				    			// Rows are hidden rather than removed, so child positions in
				    			// remindItemList stay the same.
				    			remindItemList.findViewWithTag("item_" + str).setVisibility(View.GONE);
				    			remindItemList.findViewWithTag("spliter_" + str).setVisibility(View.GONE);
				    			if(remindItems.size() == 0) noRemind.setVisibility(View.VISIBLE);
				    		}
						}
					}
				}).show();
			}
		};

		statusBtnListener = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The tag is "statusBtn_<id>"; stripping the prefix gives the item id.
				String str = ((String)v.getTag()).substring("statusBtn_".length());
				int index = getRItemIndexFromListById(str);
				if(index != -1)
				{
					// Status 0 means tracking, so this click pauses the item (status 1) and drops
					// it from the service. The button listens only while status is below 3, so the
					// else branch handles status 1 or 2 and resumes tracking.
					if(remindItems.get(index).getRStatus() == 0)
					{
						((ImageView)v).setImageResource(R.drawable.start_btn);
						((TextView)remindItemList.findViewWithTag("status_" + str)).setText(UtilityTools.mapRemindStatus2String(1));
						remindItems.get(index).setRStatus(1);
						if(MainUI.remindService != null)
							MainUI.remindService.deleteRemindItem(remindItems.get(index).getId());
					}
					else
					{
						// With MAX_REMIND items already at status 0, resuming is refused and
						// nothing changes or is saved.
						if(checkRemindNumberLimits())
						{
							Toast toast = Toast.makeText(getApplicationContext(), "最多只能" + MAX_REMIND + "个单号处于跟踪状态!", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							return;
						}
						((ImageView)v).setImageResource(R.drawable.stop_btn);
						((TextView)remindItemList.findViewWithTag("status_" + str)).setText(UtilityTools.mapRemindStatus2String(0));
						remindItems.get(index).setRStatus(0);
						if(MainUI.remindService != null)
						{
							RItem item = remindItems.get(index);
							// The service entry has the form "<id>_<eState>_<lastedTime>", the
							// same form addRemindItem uses.
							MainUI.remindService.saveRemindItem(item.getId() + "_" + item.getEState() + "_" + item.getLastedTime());
						}
					}
					// The new status is persisted in both branches.
					RItemDao ritem_dao = new RItemDao();
		    		ritem_dao.updateRItem(remindItems.get(index));
				}
			}
		};
		
		editRemarkListener = new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				String str = (String)v.getTag();
				// Swaps the remark TextView for its EditText, preloaded with the current text. The
				// save happens when the EditText loses focus.
				TextView textView = (TextView)remindItemList.findViewWithTag("remark_" + str);
				String remark = textView.getText().toString();
				textView.setVisibility(View.GONE);
				EditText editText = (EditText)remindItemList.findViewWithTag("edit_" + str);
				editText.setText(remark);
				editText.setVisibility(View.VISIBLE);
				editText.requestFocus();	
				editText.setOnFocusChangeListener(editFocusChangeListener);
			}
		};
		
		editFocusChangeListener = new View.OnFocusChangeListener() 
		{	
			@Override
			public void onFocusChange(View v, boolean hasfouced) 
			{
				// tag is "edit_<company>_<order>"; rebuild the item id from it
				String info[] = ((String)v.getTag()).split("_");
				// For example, "edit_sf_123" gives "sf_123".
				String str = info[1] + "_" + info[2];
				if(!hasfouced)
				{
					TextView textView = (TextView)remindItemList.findViewWithTag("remark_" + str);
					String remark = ((EditText)v).getText().toString();
					v.setVisibility(View.GONE);
					textView.setText(remark);
					textView.setVisibility(View.VISIBLE);
					int index = getRItemIndexFromListById(str);
					if(index != -1)
					{
						remindItems.get(index).setRemark(remark);
						RItemDao ritem_dao = new RItemDao();
						ritem_dao.updateRItem(remindItems.get(index));
					}	
				}
			}
		};
		
		addRemindListener = new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				Intent add_intent = new Intent();
				add_intent.setClass(ExpressRemind.this, AddRemind.class);
				((Activity)v.getContext()).startActivityForResult(add_intent, 0);
			}
		};
		
		titleBtn.setOnClickListener(addRemindListener);
	}

	private void createRemindItems() 
	{
		// An empty list shows the placeholder, wires its add button and returns without setting
		// isCreated.
		if(remindItems.size() == 0)
		{
			noRemind.setVisibility(View.VISIBLE);
			findViewById(R.id.add_remind).setOnClickListener(addRemindListener);
			return;
		}
		String itemsWithNewMessage = MainUI.remindService.getNewSymbolItems();
		for(int i = 0; i < remindItems.size(); i++)
		{
			RItem item = remindItems.get(i);
			// The service string holds "<id>#" entries.
			boolean hasNew = ("#"+itemsWithNewMessage).indexOf("#"+item.getId()+"#")!=-1;
			addRemindItemView(item,-1,hasNew);
		}
		isCreated = true;
	}

	public void addRemindItemView(RItem item, int index, boolean hasNew) 
	{
		String itemId = item.getId();
		// Builds one row. The generic tags from the layout are replaced with id-specific ones so
		// the listeners and onResume can find this row's views.
		View remind_item = inflater.inflate(R.layout.remind_item, null);
		remind_item.setTag("item_" + itemId);
		((TextView)remind_item.findViewWithTag("remind_order")).setText(item.getOrderId());
		
		int status = item.getRStatus();
		
		TextView textView = ((TextView)remind_item.findViewWithTag("remind_status"));
		textView.setTag("status_" + itemId);
		textView.setText(UtilityTools.mapRemindStatus2String(status));
		ImageView imageView = ((ImageView)remind_item.findViewWithTag("remind_status_btn"));
		imageView.setTag("statusBtn_" + itemId);
		// Status 0 keeps the layout's default image, 1 or 2 show the start image, and 3 hides the
		// button.
		if(status < 3)
		{
			imageView.setOnClickListener(statusBtnListener);
		}
		if(status == 1 || status == 2)
		{
			imageView.setImageResource(R.drawable.start_btn);
		}
		else if(status == 3)
		{
			imageView.setVisibility(View.GONE);
		}
		// The "area_" and "new_" tags are set only in this branch. That is why onResume refreshes
		// only rows drawn highlighted.
		if(item.getHasNew() > 0||hasNew)
		{
			LinearLayout remindArea = (LinearLayout)remind_item.findViewWithTag("remind_area");
			remindArea.setBackgroundResource(R.drawable.new_item_bg);
			int pad = UtilityTools.dp2px(15);
			remindArea.setPadding(pad, pad, pad, pad);
			remindArea.setTag("area_" + itemId);
			
			ImageView imageView1 = ((ImageView)remind_item.findViewWithTag("remind_new"));
			imageView1.setVisibility(View.VISIBLE);
			imageView1.setTag("new_" + itemId);
		}
		((TextView)remind_item.findViewWithTag("remind_company")).setText(ExpressData.ExpressName[ExpressIndex.ExpressMap.get(item.getOrderCompany()).intValue()]);
		((TextView)remind_item.findViewWithTag("remind_state")).setText(UtilityTools.mapStateCode2String(item.getEState()));
		((TextView)remind_item.findViewWithTag("remind_time")).setText(item.getLastedTime());
		textView = ((TextView)remind_item.findViewWithTag("go_detail"));
		textView.setTag(itemId);
		textView.setOnClickListener(goDetailListener);
		textView = ((TextView)remind_item.findViewWithTag("remind_remark"));
		textView.setTag("remark_" + itemId);
		textView.setText(item.getRemark());
		// The EditText's tag "edit_<id>" is what editFocusChangeListener splits back into the id.
		remind_item.findViewWithTag("edittext_remark").setTag("edit_" + itemId);
		imageView = ((ImageView)remind_item.findViewWithTag("edit_remark"));
		imageView.setTag(itemId);
		imageView.setOnClickListener(editRemarkListener);
		imageView = ((ImageView)remind_item.findViewWithTag("cancel_btn"));
		imageView.setTag(itemId);
		imageView.setOnClickListener(cancelListener);
		
		TextView spliter = getItemSpliter();
		spliter.setTag("spliter_" + itemId);
		
		// The index counts child views, spacers included. With 0 the row goes on top and its
		// spacer just below it; with -1 both are appended.
		if(index != -1)
		{
			remindItemList.addView(remind_item,index);
			remindItemList.addView(spliter,index + 1);
		}
		else
		{
			remindItemList.addView(remind_item);
			remindItemList.addView(spliter);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// The item's fields come from the extras AddRemind returns, and its id follows the
		// "<company>_<order>" form.
		if(resultCode == RESULT_OK)
		{
			Bundle bundle = data.getExtras();
			String orderId = bundle.getString("orderId");
			String orderCompany = bundle.getString("orderCompany");
			RItem item = new RItem();
			item.setId(orderCompany + "_" + orderId);
			item.setOrderId(orderId);
			item.setOrderCompany(orderCompany);
			item.setRStatus(bundle.getInt("rStatus"));
			item.setLastedTime(bundle.getString("lastedTime"));
			item.setEState(bundle.getInt("eState"));
			item.setHasNew(bundle.getInt("hasNew"));
			item.setRemark(bundle.getString("remark"));
			// The row is drawn only if the database insert succeeded.
			if(addRemindItem(item))
			{
				addRemindItemView(item, 0, false);
				noRemind.setVisibility(View.GONE);
			}
		}
	}
	
	public static boolean addRemindItem(RItem item)
	{
		boolean result = false;
		RItemDao rItemDao = new RItemDao();
		// The item joins remindItems only after the database insert succeeds.
		if(rItemDao.addRItem(item))
		{
			remindItems.add(item);
			if(item.getRStatus() == 0) //只有跟踪中的订单交给service
				MainUI.remindService.saveRemindItem(item.getId() + "_" + item.getEState() + "_" + item.getLastedTime());			
			result = true;
		}
		return result;
	}
	
	/**
	 * Builds an empty full-width view 20 dp tall, placed between rows.
	 */
	public TextView getItemSpliter()
	{
		TextView spliter = new TextView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, UtilityTools.dp2px(20));
		spliter.setText("");
		spliter.setLayoutParams(lp);
		return spliter;
	}
	
	private View.OnClickListener cancelListener;
	private View.OnClickListener goDetailListener;
	private View.OnClickListener statusBtnListener;
	private View.OnClickListener editRemarkListener;
	private View.OnFocusChangeListener editFocusChangeListener;
	private View.OnClickListener addRemindListener;

	/**
	 * Linear search by id that returns the first match, or -1 when the id is absent.
	 */
	public static int getRItemIndexFromListById(String id)
	{
		int index = -1;
		for(int i = 0; i < remindItems.size(); i++)
		{
			if(remindItems.get(i).getId().equals(id))
			{
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Same search over remindQuene.
	 */
	public static int getRItemIndexFromQueueById(String id)
	{
		int index = -1;
		for(int i = 0; i < remindQuene.size(); i++)
		{
			if(remindQuene.get(i).getId().equals(id))
			{
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Counts items with status 0 in both lists and returns true once the count reaches MAX_REMIND.
	 * For example, 7 tracked plus 3 queued gives 10, so the limit is reached.
	 */
	public static boolean checkRemindNumberLimits()
	{
		int num = 0;
		for(int i = 0;i < remindItems.size(); i++)
		{
			if(remindItems.get(i).getRStatus() == 0) num++;
		}
		for(int i = 0;i < remindQuene.size(); i++)
		{
			if(remindQuene.get(i).getRStatus() == 0) num++;
		}
		return num >= MAX_REMIND;
	}
}
