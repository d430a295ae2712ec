package com.calrorel.imyorder;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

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

/**
 * Started service that sends one POST releasing the lock on the company nd. The query is
 * "nd,curruser", as the other lock commands carry the user's email.
 */
public class unlockService extends Service {
	 public unlockService() {

	 }

	 @Override
	 public void onCreate() {
	 }

	 @Override
	 public int onStartCommand(Intent intent, int flags, int startid) {
		 final String pack = this.getPackageName();
		 final String user;
		 final String curruser;
		 final String id;
		 final String nd;
		 final String usertype;
		 final String dbtoaccess;

		 user = intent.getStringExtra(pack + ".user");
		 curruser = intent.getStringExtra(pack + ".curruser");
		 id = intent.getStringExtra(pack + ".id");
		 nd = intent.getStringExtra(pack + ".nd");
		 usertype = intent.getStringExtra(pack + ".usertype").trim();
		 dbtoaccess = intent.getStringExtra(pack + ".dbtoaccess").trim();

		 if (user.trim().isEmpty() || curruser.trim().isEmpty() || id.trim().isEmpty() || nd.trim().isEmpty() || usertype.isEmpty())
			 return START_NOT_STICKY;

		 final MCrypt mcrypt= new MCrypt(id);

		 final RequestQueue MyRequestQueue = Volley.newRequestQueue(this);//Creating a Request Queue, stopped with the service once the answer is in

		 StringRequest MyStringRequest = new StringRequest(Request.Method.POST,
				 WebUtil.WSP, new Response.Listener<String>()
			 {
				 @Override
			     public void onResponse(String response)
			     {
				     MyRequestQueue.stop(); stopSelf(startid);
			     }
			 }, new Response.ErrorListener()
			 {
			 @Override
		     public void onErrorResponse(VolleyError error)
		     {
			     MyRequestQueue.stop(); stopSelf(startid);
		     }
			 })
		 {
			 @Override
			 protected Map<String, String> getParams(){
				 Map<String, String> MyData = new HashMap<>();
				 final String lparam3=WebUtil.comandiTipologia.SCHEDADITTA.toString();
				 final String lparam4=WebUtil.comandi.SET_LOCK_OFF.toString();

			 try{
				 MyData.put("param1", mcrypt.encrypt(user));
				 MyData.put("param2", Base64.encodeToString(MCrypt.getKey(id).getBytes(), Base64.DEFAULT));
				 MyData.put("param3",Base64.encodeToString(lparam3.getBytes(), Base64.DEFAULT));
				 MyData.put("param4",Base64.encodeToString(lparam4.getBytes(), Base64.DEFAULT));
				 MyData.put("param5",Base64.encodeToString(usertype.getBytes(), Base64.DEFAULT));
				 MyData.put("param6",Base64.encodeToString(dbtoaccess.getBytes(), Base64.DEFAULT));
				 MyData.put("param7", mcrypt.encrypt(nd + ',' + curruser));
			 } catch(Exception e) {
				 Log.e("unlockservice c", e.getMessage());
				 MyData.put("param1", "<ERROR>");
				 MyData.put("param2", e.getMessage());
				 MyData.put("param3",lparam3);
				 MyData.put("param4",lparam4);
				 MyData.put("param5",usertype);
				 MyData.put("param6",dbtoaccess);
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
