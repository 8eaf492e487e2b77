/*
 * Shows the saved query history, which is kept in the "com.jalnonia" preferences under "history"
 * as records separated by "##". onResume parses that string into historyItem and a key-to-position
 * map only while the static hasChange is positive, then sets it to 0. Tapping a row opens
 * QueryResult with that record's company and order. Each row's delete icon calls
 * deleteHistoryById, which removes the row, renumbers the position map and strips the record from
 * storage. The title button clears everything after a confirmation dialog.
 */
package com.jalnonia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class ExpressHistory extends Activity {
  private ListView listView;
  private LinearLayout noHistory;
  /**
   * One map per shown row with keys companyID, companyName, orderID and queryTime, in the same
   * order as the list rows.
   */
  private ArrayList<HashMap<String, Object>> historyItem;
  /**
   * Maps "companyID_orderID" to that record's position in historyItem. With duplicate records the
   * key holds the later position.
   */
  private HashMap<String, Integer> historyItemIndex;
  /**
   * Static, so its value outlives a single instance of this activity.
   */
  public static int hasChange = 1;
  @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    setContentView(R.layout.query_history);
    // A new instance starts with an empty list, so the flag is forced on to make the first
    // onResume load the history.
    hasChange = 1;
    initView();
  }

  private void initView(){
    listView = (ListView)findViewById(R.id.history_list);
    noHistory = (LinearLayout)findViewById(R.id.no_history);
    TextView clearHistory = (TextView)findViewById(R.id.title_btn);
    clearHistory.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        new AlertDialog.Builder(v.getContext())
              .setTitle("清空")
              .setIcon(R.drawable.tips)
              .setMessage("是否清空所有历史记录？")
              .setNegativeButton("取消", new DialogInterface.OnClickListener() {                      
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              })
              .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                  Context mContext = listView.getContext();
                  SharedPreferences preference = mContext.getSharedPreferences("com.jalnonia", Context.MODE_PRIVATE);
                  // Stores "##" rather than removing the key. Splitting "##" gives no piece with
                  // three fields, so the next load shows no records.
                  preference.edit().putString("history", "##").commit();
                  historyItem.clear();
                  // An adapter with no rows and no bindings empties the list view at once.
                  SimpleAdapter saImageItems = new SimpleAdapter(
                    listView.getContext(),
                    historyItem,
                    R.layout.history_item,
                    new String[]{},
                    new int[]{}
                  );
                  listView.setAdapter(saImageItems);
                  noHistory.setVisibility(View.VISIBLE);
                } 
               })
               .show(); 
      }
    });
    
  }
  @Override
  public void onResume(){
    super.onResume();
    if(hasChange>0){
      SharedPreferences preference = getSharedPreferences("com.jalnonia", Context.MODE_PRIVATE);
      // With nothing saved, "" splits into one empty piece, which is skipped below.
      String history = preference.getString("history", "");
      // records are separated by "##", each one is "companyID_orderID_queryTime"
      String items[] = history.split("##");
      HashMap<String, Integer> expressMap = ExpressIndex.getExpressIndex();
      int countHasHistory = 0;
      historyItem = new ArrayList<HashMap<String, Object>>();
      historyItemIndex = new HashMap<String, Integer>();
      for(int i=0; i<items.length; i++){
        String itemDetail[] = items[i].split("_");
        // The empty piece before a leading "##" and any malformed record fail this check. Only the
        // first three fields are read.
        if(itemDetail.length>=3){
          HashMap<String, Object> map=new HashMap<String, Object>();
          map.put("companyID", itemDetail[0]);
          // The stored ID must be a key of the ExpressIndex map. For a missing key, get returns
          // null, and unboxing null throws.
          map.put("companyName", ExpressData.ExpressName[expressMap.get(itemDetail[0])]);
          map.put("orderID", itemDetail[1]);
          map.put("queryTime", itemDetail[2]);
          historyItem.add(map);
          historyItemIndex.put(itemDetail[0]+"_"+itemDetail[1], countHasHistory);
          countHasHistory++;
        }
      }
      if(countHasHistory>0){
        noHistory.setVisibility(View.GONE);
        MyAdapter saImageItems = new MyAdapter(this, historyItem);
        listView.setAdapter(saImageItems);
      }else{
        noHistory.setVisibility(View.VISIBLE);
      }
      // Setting the listener again replaces the old one. It reads the historyItem field at click
      // time, so it sees the newly built list.
      initListener();
      hasChange = 0;
    }
  }
  
  private void initListener(){
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View v, int position, long rowId) {
          // The row position indexes historyItem directly because the adapter shows that list in
          // order.
          HashMap<String, Object> map = historyItem.get(position);
          Bundle bundle = new Bundle(); 
          bundle.putString("company", (String)map.get("companyID"));
          bundle.putString("order", (String)map.get("orderID"));
          Intent intent = new Intent(ExpressHistory.this, QueryResult.class);
          intent.putExtras(bundle);
          adapterView.getContext().startActivity(intent);
      }
    });

  }

  public void deleteHistoryById(String rid){
    // Keys not in the map, such as a row already deleted, are ignored.
    if(historyItemIndex.get(rid)!=null){
      Integer index = historyItemIndex.get(rid);
      // The cast selects remove(int index). Passing the Integer would call remove(Object) instead,
      // which finds no matching map and removes nothing.
      historyItem.remove((int)index);
      ((MyAdapter) listView.getAdapter()).notifyDataSetChanged();
      // Rows after the removed one move down by one. For example, if rows 0, 1 and 2 exist and row
      // 1 is deleted, the old row 2 is stored as 1. Rows before the removed one keep their
      // positions.
      for(int i=index; i<historyItem.size(); i++){
        String nrid = historyItem.get(i).get("companyID") + "_" + historyItem.get(i).get("orderID");
        historyItemIndex.put(nrid, i);
      }
      historyItemIndex.remove(rid);
      SharedPreferences preference = this.getSharedPreferences("com.jalnonia", Context.MODE_PRIVATE);
      String history = preference.getString("history", "");
      // This deletes "##", the rid, and the "_queryTime" that follows it, up to the next "#". For
      // example, "##yunda_456_t1##ems_9_t2" with rid "yunda_456" becomes "##ems_9_t2". Every
      // record of that rid is removed; "yunda_4567" is another rid and stays.
      history = history.replaceAll("##"+Pattern.quote(rid)+"_[^#]+", "");
      preference.edit().putString("history", history).commit();
      if(historyItem.size()==0){
        noHistory.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Declared as an inner class so each row's delete listener can call the activity's
   * deleteHistoryById.
   */
  public class MyAdapter extends BaseAdapter{
    private Context context;
    private ArrayList<HashMap<String, Object>> data;
    private LayoutInflater layoutInflater;
    /**
     * Rows alternate between these two backgrounds by even or odd position.
     */
    private final int[] drawable_bg = { R.drawable.history_item_bg, R.drawable.history_item_bg2};

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    public class ViewHolder{
      public TextView companyName;
      public TextView orderId;
      public TextView queryTime;
      public ImageView cancelHistory;
    }

    public MyAdapter(Context context, ArrayList<HashMap<String, Object>> data){
        this.context = context;
        this.data = data;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    } 

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

      ViewHolder holder = null;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.history_item, null);
            holder = new ViewHolder();
            holder.cancelHistory = (ImageView)convertView.findViewById(R.id.cancel_history);
            holder.companyName = (TextView)convertView.findViewById(R.id.company_name);
            holder.orderId = (TextView)convertView.findViewById(R.id.order_id);
            holder.queryTime = (TextView)convertView.findViewById(R.id.query_time);
            convertView.setTag(holder);
        }
        // Set on every call because a recycled row may come from a position of the other parity.
        convertView.setBackgroundResource(drawable_bg[position%2]);
        holder = (ViewHolder)convertView.getTag();

        final String companyID = (String)data.get(position).get("companyID");
        final String orederId = (String)data.get(position).get("orderID");
        holder.companyName.setText((String)data.get(position).get("companyName"));
        holder.orderId.setText(orederId);
        holder.queryTime.setText((String) data.get(position).get("queryTime"));
        // The tag uses the same "companyID_orderID" form as the historyItemIndex keys. The click
        // handler reads it from the view at click time, so a recycled row deletes the record it
        // currently shows.
        holder.cancelHistory.setTag(companyID+"_"+orederId);
        holder.cancelHistory.setOnClickListener(new View.OnClickListener(){
          @Override
          public void onClick(View v) {
            String rid = (String)v.getTag();
            deleteHistoryById(rid);
          }
        });
        return convertView;
    }
  }
}
