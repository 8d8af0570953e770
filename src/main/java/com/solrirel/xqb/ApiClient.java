/*
 * Static account-related helpers; getLoggedInUserInfo returns false for every context and the
 * others return without effect.
 */
package com.solrirel.xqb;

import android.content.Context;

public class ApiClient {

	
	public static boolean getLoggedInUserInfo(Context contenxt){
		
	return false;
	}
	
	public static void loggin(String phone,String password){
		
	}
	public static void getLoggedAccount(){
	}
	
	public static void uploadPortrait(){
	}
	

}
