/*
 * Full-screen company picker that shows every ExpressData name until the user types, then switches
 * to a second list of matches found by CompanySearchManager. Picking from either list returns the
 * company ID and name to the caller and closes the screen. The search results live in two
 * index-aligned lists that back the second list's adapter.
 */
package com.jalnonia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchDialog extends Activity {
	
	private ListView listView;
	//搜索结果
	private ListView searchListView;
	private EditText searchEdit;
	private Button searchClearBtn;
	
	/**
	 * Parallel lists in which position i holds a matching company's name and its ID. Both stay
	 * null until the first non-empty search; the adapter wraps searchCompanys itself, so in-place
	 * changes show after notifyDataSetChanged.
	 */
	private List<String> searchCompanys;
	private List<String> searchCompanyIDs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.express_search);
		
		 // 获取Window的LayoutParams
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // 设置对话框充满全屏
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        params.height = WindowManager.LayoutParams.FILL_PARENT;
        // The size changes to params take effect once they are passed back through setAttributes.
        window.setAttributes(params);
		
		initView();
		initData();
		initListener();
	}
	
	private void initView() {
		listView = (ListView)findViewById(R.id.company_list);
		searchListView = (ListView)findViewById(R.id.search_company_list);
		searchEdit = (EditText)findViewById(R.id.search_edit);
		searchClearBtn = (Button)findViewById(R.id.search_clear_btn);
	}
	
	private void initData() {
		// Rows follow ExpressData.ExpressName order, so a clicked position is also the array index
		// used to find the ID.
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, R.layout.search_list_item, ExpressData.ExpressName);
		listView.setAdapter(adapter);
	}
	
	private void companyItemClick(String companyID, String companyName) {
		Bundle bundle = new Bundle();
		bundle.putString("companyID", companyID);
		bundle.putString("companyName", companyName);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        // Result code 100 and the companyID and companyName extras go back to the activity that
        // started this one for a result.
        setResult(100, intent);
        SearchDialog.this.finish();
	}
	
	private void initListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String companyID = ExpressData.ExpressID[position];
				String companyName = ExpressData.ExpressName[position];
				companyItemClick(companyID, companyName);
			}
		});
		
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position indexes both parallel lists, giving the name and ID of the same
				// match.
				String companyID = searchCompanyIDs.get(position);
				String companyName = searchCompanys.get(position);
				companyItemClick(companyID, companyName);
			}
		});
		
		TextWatcher watcher = new TextWatcher() {

			public void afterTextChanged(Editable s) {}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Empty text, including the text left by the clear button, brings back the full
				// list and hides both the clear button and the results.
				if(s.toString().equals("")) {
					searchClearBtn.setVisibility(View.GONE);
					searchListView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}else {
					searchClearBtn.setVisibility(View.VISIBLE);
					
					// Returns the IDs of the matching companies, not their names; the names are
					// looked up below.
					List<String> list = CompanySearchManager.searchCompany(s);
					
					listView.setVisibility(View.GONE);
					searchListView.setVisibility(View.VISIBLE);
					
					// The lists and their adapter are created once, on the first non-empty text,
					// and reused after that.
					if(searchCompanys == null) {
						searchCompanys = new ArrayList<String>();
						searchCompanyIDs = new ArrayList<String>();
						ArrayAdapter<String> adapter=new ArrayAdapter<String>
						(SearchDialog.this, R.layout.search_list_item, searchCompanys);
						searchListView.setAdapter(adapter);
					}
					// Both lists are cleared together so their indices stay aligned for each new
					// set of matches.
					searchCompanys.clear();
					searchCompanyIDs.clear();
					for(int i=0;i<list.size();i++) {
						// ExpressIndex maps an ID to its position in ExpressData's arrays; if the
						// third company matched, its ID maps to 2 and ExpressName[2] is added.
						Map<String, Integer> expressIndexs = ExpressIndex.getExpressIndex();
						int index = expressIndexs.get(list.get(i));
						searchCompanys.add(ExpressData.ExpressName[index]);
						//公司名称与公司ID关联
						searchCompanyIDs.add(list.get(i));
					}
					((ArrayAdapter<String>)searchListView.getAdapter()).notifyDataSetChanged();
				}
			}
		};
		
		searchEdit.addTextChangedListener(watcher);
		
		searchClearBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Setting empty text fires onTextChanged, whose empty branch resets the views.
				searchEdit.setText("");
			}
		});
	}
	
}
