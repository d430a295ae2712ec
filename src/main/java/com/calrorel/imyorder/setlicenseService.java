package com.calrorel.imyorder;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calrorel.imyorder.util.MCrypt;
import com.calrorel.imyorder.util.WebUtil;

import java.util.HashMap;
import java.util.Map;

public class setlicenseService extends Service {
	 public setlicenseService() {
		 
	 }
	 
	 @Override
	 public void onCreate() {
	 }
	 
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startid) {
		 final String pack = this.getPackageName();
		 final String user;
		 final String id;
		 final String license;
		 final String dbtoaccess;
		 dbtoaccess="";
		 
		 user = intent.getStringExtra(pack + ".user");
		 id = intent.getStringExtra(pack + ".id");
		 license = intent.getStringExtra(pack + ".license");
		 
		 if (user.trim().equals("") || id.trim().equals("") || license.trim().equals(""))
			 return START_NOT_STICKY;
		 
		 final MCrypt mcrypt= new MCrypt(id);
				
		 RequestQueue MyRequestQueue = Volley.newRequestQueue(this);//Creating a Request Queue
		 
		 StringRequest MyStringRequest = new StringRequest(Request.Method.POST, 
				 WebUtil.WSP, new Response.Listener<String>()
			 {
				 @Override 
			     public void onResponse(String response) 
			     {
					 //This code is executed if the server responds, whether or not the response contains data.
					 //The String 'response' contains the server's response. 
			     }
			 }, new Response.ErrorListener() 
			 { //Create an error listener to handle errors appropriately.
			 @Override 
		     public void onErrorResponse(VolleyError error) 
		     {
				//This code is executed if there is an error.
		     }
			 }) 
		 {
			 @Override
			 protected Map<String, String> getParams(){
				 Map<String, String> MyData = new HashMap<>();
				 final String lparam3=WebUtil.comandiTipologia.DATICLIENTE.toString();
				 final String lparam4=WebUtil.comandi.NEW_LICENSE.toString();
				 final String lparam5="MANAGER";
				 final String lparam6=dbtoaccess;
				 try{
					 //Add the data you'd like to send to the server.
					 MyData.put("param1", mcrypt.encrypt(user));
					 //Add the data you'd like to send to the server.
					 MyData.put("param2", Base64.encodeToString(MCrypt.getKey(id).getBytes(), Base64.DEFAULT));
					 MyData.put("param3",Base64.encodeToString(lparam3.getBytes(), Base64.DEFAULT));
					 MyData.put("param4",Base64.encodeToString(lparam4.getBytes(), Base64.DEFAULT));
					 MyData.put("param5",Base64.encodeToString(lparam5.getBytes(), Base64.DEFAULT));
					 MyData.put("param6",Base64.encodeToString(lparam6.getBytes(), Base64.DEFAULT));
					 MyData.put("param7", mcrypt.encrypt(license));
				} catch(Exception e) {
					 MyData.put("param1", "<ERROR>");
					 MyData.put("param2", e.getMessage());
					 MyData.put("param3",lparam3);
					 MyData.put("param4",lparam4);
					 MyData.put("param5","MANAGER");
					 MyData.put("param6","");
					 MyData.put("param7", "");
				}
				 return MyData;
		 }
		 };
		 
		 MyRequestQueue.add(MyStringRequest);
		 return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
