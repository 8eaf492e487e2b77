/*
 * Collects, in array order, the ExpressData IDs whose same-index names contain the text, ignoring
 * case; empty text matches every company.
 */
package com.jalnonia;

import java.util.ArrayList;
import java.util.List;

public class CompanySearchManager {
	
	public static List<String> searchCompany(CharSequence text){
		List<String> companyList = new ArrayList<String>();
		
		for(int i=0;i<ExpressData.ExpressName.length;i++){
			if(ExpressData.ExpressName[i].toLowerCase().contains(text.toString().toLowerCase())){
				companyList.add(ExpressData.ExpressID[i]);
			}
		}
		
		return companyList;
	}
	
}
