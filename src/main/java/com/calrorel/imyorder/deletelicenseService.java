/*
 * Started service that sends one license-deletion POST to WebUtil.WSP and ignores the reply.
 * onStartCommand reads the user, id and license extras, whose keys are prefixed with the package
 * name. If any of them is blank after trimming, it stops there. Otherwise it builds an MCrypt
 * keyed by the id and queues a Volley StringRequest, whose getParams supplies seven form fields.
 * It returns START_NOT_STICKY, so the system does not recreate the service just to run it again.
 */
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

public class deletelicenseService extends Service {

    @Override
    public void onCreate()
    {

    }



    @Override
    public int  onStartCommand(Intent intent, int flags, int startId) {

        String pkg = getPackageName();
        String user =  intent.getStringExtra(pkg + ".user");
        String id = intent.getStringExtra(pkg + ".id");
        String license = intent.getStringExtra(pkg + ".license");

        if(user.trim().equals("") || id.trim().equals("") || license.trim().equals("")) return START_NOT_STICKY;

        // Declared final so that the anonymous request can use it later, when Volley calls
        // getParams.
        final MCrypt mcrypt = new MCrypt(id); // metti id come chiave di cifratura
        RequestQueue MyRequestQueue = Volley.newRequestQueue(this);

        // Both the response listener and the error listener are empty, so the outcome of the
        // request is never looked at.
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, WebUtil.WSP, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {


            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                // param1 and param7 carry the user and license encrypted with mcrypt, and param2
                // carries MCrypt.getKey(id) in Base64. params 3 to 6 are the command type
                // DATICLIENTE, the command DELETE_LICENSE, the role "MANAGER" and an empty string,
                // each Base64-encoded with Base64.DEFAULT, which adds a trailing newline.
                Map<String, String> MyData = new HashMap<String, String>();

                String param3 = WebUtil.comandiTipologia.DATICLIENTE.toString();
                String param4 = WebUtil.comandi.DELETE_LICENSE.toString();
                String param5 = "MANAGER";
                String param6 = "";
                try {
                    MyData.put("param1", mcrypt.encrypt(user));
                    MyData.put("param2", Base64.encodeToString(MCrypt.getKey(id).getBytes(), Base64.DEFAULT));
                    MyData.put("param3", Base64.encodeToString(param3.getBytes(), Base64.DEFAULT));
                    MyData.put("param4", Base64.encodeToString(param4.getBytes(), Base64.DEFAULT));
                    MyData.put("param5",Base64.encodeToString(param5.getBytes(), Base64.DEFAULT));
                    MyData.put("param6",Base64.encodeToString(param6.getBytes(), Base64.DEFAULT));
                    MyData.put("param7",mcrypt.encrypt(license));

                } catch (Exception e) {
                    // If anything throws, param1 becomes "<ERROR>" and param2 carries the
                    // exception message. params 3 and 4 are then sent as plain text instead of
                    // Base64.
                    MyData.put("param1", "<ERROR>");
                    MyData.put("param2", e.getMessage());
                    MyData.put("param3", param3);
                    MyData.put("param4", param4);
                    MyData.put("param5", "MANAGER");
                    MyData.put("param6", "");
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
        // Only started, never bound, so there is no binder to return.
        return null;
    }
}
