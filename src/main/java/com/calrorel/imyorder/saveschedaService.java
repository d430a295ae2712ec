package com.calrorel.imyorder;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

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

public class saveschedaService extends Service {
	 public saveschedaService() {
		 
	 }
	 
	 @Override
	 public void onCreate() {
	 }
	 
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startid) {
		 final String pack = this.getPackageName();
		 final String user;
		 final String id;
		 final String dati;
		 final String note;
		 final String stato;
		 final String nomeditta;
		 final WebUtil.comandiMode usertype;
		 final String dbtoaccess;
		 
		 user = intent.getStringExtra(pack + ".user");
		 id = intent.getStringExtra(pack + ".id");
		 dati = intent.getStringExtra(pack + ".dati");
		 note = intent.getStringExtra(pack + ".note");
		 stato = intent.getStringExtra(pack + ".stato");
		 nomeditta = intent.getStringExtra(pack + ".nomeditta");
		 usertype = WebUtil.comandiMode.valueOf(intent.getStringExtra(pack + ".usertype").trim());
		 dbtoaccess = intent.getStringExtra(pack + ".dbtoaccess").trim();
		 
		 // an empty dati is an emptied table, and is saved as well
		 if (user.trim().isEmpty() || id.trim().isEmpty() || stato.trim().isEmpty() || nomeditta.trim().isEmpty())
			 return START_NOT_STICKY;
		 
		 final MCrypt mcrypt= new MCrypt(id);
				
		 final RequestQueue MyRequestQueue = Volley.newRequestQueue(this);//Creating a Request Queue, stopped with the service once the answer is in
		 
		 StringRequest MyStringRequest = new StringRequest(Request.Method.POST, 
				 WebUtil.WSP, new Response.Listener<String>()
			 {
				 @Override 
			     public void onResponse(String response) 
			     {
					 //This code is executed if the server responds, whether or not the response contains data.
					 //The String 'response' contains the server's response: <OK> once the record is stored.
					 boolean saved;
					 try { saved = mcrypt.decrypt(response).startsWith(WebUtil.OKMSGFORMATSTART); } catch (Exception e) { saved = false; }
					 if (!saved) Toast.makeText(saveschedaService.this, R.string.warndatinonsalvati_mcoa, Toast.LENGTH_LONG).show();
					 MyRequestQueue.stop(); stopSelf(startid);
			     }
			 }, new Response.ErrorListener() 
			 { //Create an error listener to handle errors appropriately.
			 @Override 
		     public void onErrorResponse(VolleyError error) 
		     {
				//This code is executed if there is an error: the record is not saved.
				Toast.makeText(saveschedaService.this, R.string.warndatinonsalvati_mcoa, Toast.LENGTH_LONG).show();
				MyRequestQueue.stop(); stopSelf(startid);
		     }
			 }) 
		 {
			 @Override
			 protected Map<String, String> getParams(){
				 Map<String, String> MyData = new HashMap<>();
				 final String lparam3=WebUtil.comandiTipologia.SCHEDADITTA.toString();
				 final String lparam4=WebUtil.comandi.SAVE.toString();
				 final String lparam5=usertype.toString();
				 final String lparam6=dbtoaccess;

			 try{
				 MyData.put("param1", mcrypt.encrypt(user));//Add the data you'd like to send to the server.
				 MyData.put("param2", Base64.encodeToString(MCrypt.getKey(id).getBytes(), Base64.DEFAULT));
				 MyData.put("param3",Base64.encodeToString(lparam3.getBytes(), Base64.DEFAULT));
				 MyData.put("param4",Base64.encodeToString(lparam4.getBytes(), Base64.DEFAULT));
				 MyData.put("param5",Base64.encodeToString(lparam5.getBytes(), Base64.DEFAULT));
				 MyData.put("param6",Base64.encodeToString(lparam6.getBytes(), Base64.DEFAULT));
				 MyData.put("param7", mcrypt.encrypt(nomeditta + '\n' + dati + '\n' + note + '\n' + stato));

			 } catch(Exception e) {
				 Log.e("saveschedaservice c", e.getMessage());
				 MyData.put("param1", "<ERROR>"); //Add the data you'd like to send to the server.
				 MyData.put("param2", e.getMessage());
				 MyData.put("param3",lparam3);
				 MyData.put("param4",lparam4);
				 MyData.put("param5",lparam5);
				 MyData.put("param6",lparam6);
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
