/*
 * Shared helpers for an Android app: short toasts, alert and info dialogs, string values kept in
 * an ObscuredSharedPreferences store under one fixed file name, splitting and joining on a
 * separator, escaping text so it holds no raw commas or newlines, converting between epoch
 * milliseconds and formatted dates, and a connectivity check. Most helpers come as a static method
 * taking a Context plus an instance overload that passes the Context given to the constructor, so
 * one MyUtil built with a Context serves every call. The static fields are all final constants, so
 * no state is shared between calls.
 */
package com.calrorel.imyorder.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calrorel.imyorder.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MyUtil {

    /**
     * Context passed on by every instance overload; it stays null when the no-argument constructor
     * is used, leaving those overloads no Context to work with.
     */
    private Context mcontext = null;
    public static final String BASE64_PUBLIC_CHV="MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoXAyJNYh2khRppXfAuRipmWtLW6zetispxAxt6qMAyGnNjeKJzWTiXm+SZwIK5vr6pl8J1b2XQkr9xy3i816BKXPEAM+nXZwY102nNnhd+wwgjOZoqu5wMc+05mki8RShEW+gIX6J9S5anNKazRXov5k3kSMKHvC4PtusvsAdH0gQIJ3+jJ09kHN3ghC5mbEHwyftnqUxT1FMrZHN4N7juwGqS/msiIL12DqrFML7/t4nbQ/OIt23CC4KR+L9Xf7oU64XN3CW0WUETHNwDYDb2fqN0CuGYztR8tWuHMs4RV+7kM4vW6rr43FSko1RKSe6g0278xH/ramZ1AaO+JlQQIDAQAB";
    /**
     * 600 * 1000 milliseconds, that is 600,000 ms or ten minutes.
     */
    public static final long INACTIVITY_TIMEOUT=600 * 1000;
    public static final String MONTHCO50="monthco50releaselight";
    public static final String MONTHCO50_DATA="monthco50data";
    public static final String MONTHCO50_ID="monthco50id";
    public static final String MONTHCO100="monthco100releaselight";
    public static final String MONTHCO100_DATA="monthco100data";
    public static final String MONTHCO100_ID="monthco100id";

    public static final boolean DEBUG=false;
    public MyUtil(Context cext){
        mcontext=cext;
    }
    MyUtil(){
        mcontext=null;
    }
    public Context getContext(){
        return mcontext;
    }

    /**
     * Preferences file name; loadPrefs and setPrefs both pass it, so values written by one are
     * read back by the other.
     */
    private static final String MY_APP_NAME = "cloudorder";

    public static void showToast(String msg,Context cont){
        Toast.makeText(cont, msg,
                Toast.LENGTH_SHORT).show();
    }
    public void showToast(String msg){
        showToast(msg,mcontext);
    }
    public static void showToast(int msgid,Context cont){
        Toast.makeText(cont, cont.getString(msgid),
                Toast.LENGTH_SHORT).show();
    }
    public void showToast(int msgid){
        showToast(mcontext.getString(msgid),mcontext);
    }
    public void alertDialog(int titleid,String msg)
    {
        alertDialog(titleid,msg,mcontext);
    }

    /**
     * Builds a cancelable dialog whose only button is a neutral one labelled with the string
     * resource titleid; with a null listener that button just closes the dialog.
     */
    public static void alertDialog(int titleid,String msg,Context cont) {
        try {
            AlertDialog.Builder bld = new AlertDialog.Builder(cont);
            bld.setCancelable(true);
            bld.setMessage(msg);
            bld.setNeutralButton(cont.getString(titleid), null);
            bld.create().show();
        } catch (Exception e) {
            // If creating or showing the dialog throws, the message is still shown, as a short
            // toast.
            showToast(msg,cont);
        }
    }
    /**
     * Returns the stored string for key namef, or "-" when the key has never been set; lgUtil
     * treats "-" as the unset marker.
     */
    public static String loadPrefs(String namef,Context context) {
        ObscuredSharedPreferences sharedpreferences = ObscuredSharedPreferences.getPrefs(context, MY_APP_NAME,
                Context.MODE_PRIVATE);
        String s=sharedpreferences.getString(namef, "-");
        return s;
    }

    public String loadPrefs(String namef) {
        return loadPrefs(namef,mcontext);
    }
    /**
     * Stores data under namef in the same preferences file that loadPrefs reads; commit writes it
     * synchronously before the apply call.
     */
    public static void setPrefs(String namef,String data,Context context){
        final ObscuredSharedPreferences settings = ObscuredSharedPreferences.getPrefs(context, MY_APP_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(namef, data);
        editor.commit();
        editor.apply();
    }
    public void setPrefs(String namef,String data){
        setPrefs(namef,data,mcontext);
    }

    /**
     * Splits str at every occurrence of chrSP and keeps empty fields, unlike String.split, which
     * drops trailing ones: for "a,b" and "," the loop adds "a", then finds no further separator
     * and adds "b"; for ",a" it adds "" then "a". Each search resumes one character past the
     * separator found. str must be non-empty, since its last character is read after the loop.
     */
    static String[] split_str (String str,String chrSP) {
        ArrayList<String> tabStr = new ArrayList<String>();

        int len=str.length();
        int cont=0;
        int p2=0;
        int p1=0;
        while (cont<len) {
            p2=str.indexOf(chrSP,p1);
            if (p2<0) {
                tabStr.add(str.substring(cont,len));
                break;
            }
            p1=p2+1;
            tabStr.add( str.substring(cont,p2));
            cont=p1;
        }
        // The loop adds nothing after a final separator, so "a," would give only ["a"]; this step
        // adds the trailing empty field to make it ["a", ""].
        if (str.substring(len-1).equals(chrSP))
            tabStr.add("");
        return tabStr.toArray (new String[tabStr.size()]);
    }
    /**
     * Same splitting as split_str, returned as a list.
     */
    public static ArrayList<String> split(String str,String chrSP) {
        ArrayList<String> tabStr = new ArrayList<String>();

        int len=str.length();
        int cont=0;
        int p2=0;
        int p1=0;
        while (cont<len) {
            p2=str.indexOf(chrSP,p1);
            if (p2<0) {
                tabStr.add(str.substring(cont,len));
                break;
            }
            p1=p2+1;
            tabStr.add( str.substring(cont,p2));
            cont=p1;
        }
        // For an empty str the loop adds nothing, so this check skips the last-character test and
        // an empty list is returned.
        if (tabStr.size()>0)
            if (str.substring(len-1).equals(chrSP))
                tabStr.add("");
        return tabStr;
    }
    /**
     * Puts chrSP between neighbouring elements only: ["a", "", "b"] with "," gives "a,,b", which
     * split turns back into the same three fields; an empty list gives "".
     */
    public static String join(ArrayList<String> array,String chrSP) {
        String str="";
        int size = 0;
        for (String stri : array) {
            if (size>0) {
                str+=chrSP;
            }
            size=size+1;
            str+=stri;
        }
        return str;
    }

    public static String join(String[] array,String chrSP) {
        String str="";
        int size = 0;
        for (String stri : array) {
            if (size>0) {
                str+=chrSP;
            }
            size=size+1;
            str+=stri;
        }
        return str;
    }

    public static final String SPLIT_C1 = "’";
    public static final String SPLIT_C2 = "“";
    /**
     * Durations in milliseconds: TO is 3,600,000 (one hour), TC 86,400,000 (one day) and TW
     * 604,800,000 (one week).
     */
    public static final long TO = 1000*60*60;
    public static final long TC = 1000*60*60*24;
    public static final long TW = 1000*60*60*24*7;
    public static final String SPLIT_C3 = "\r\n";

    /**
     * Escapes text so the result holds no raw comma or newline: a backslash becomes \p, a comma \v
     * and a newline the two characters \n. Backslashes are replaced first so the ones added by the
     * later replacements are not escaped again; "a,b" becomes "a\vb".
     */
    static public String convertSCout(String dataBD){
        return dataBD.replace("\\","\\p").replace(",","\\v").replace("\n","\\n");
    }
    /**
     * Reverses convertSCout: \v and \n are restored before \p turns back into a single backslash,
     * so an original "\," escaped as "\p\v" first becomes "\p," and then "\," again.
     */
    static public String convertSPin(String dataBD){
        return dataBD.replace("\\v",",").replace("\\n","\n").replace("\\p","\\");
    }
    public static final String SPLIT_C4 = ",";
    public static final String SPLIT_C5 = "\n";


    public static long getTime() {
        Date date = new Date();
        return date.getTime();
    }

    public static String getStrTime() { return String.valueOf(getTime());
    }

    public static Long fromDatetoTime(String dob) { return fromDatetoTime(dob,0); }
    /**
     * Parses dob with the SimpleDateFormat pattern df in the default locale and time zone and
     * returns epoch milliseconds. The Calendar starts at the current time, so a parse failure also
     * returns the moment of the call, after printing the stack trace, instead of throwing.
     */
    public static Long fromDatetoTime(String dob,String df){
        Calendar c = Calendar.getInstance();
        DateFormat sdf = new SimpleDateFormat(df);
        try {
            // null or empty input keeps the current time
            if ((dob!=null)&&(!dob.equals("")))
                c.setTime(sdf.parse(dob));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return c.getTime().getTime();
    }

    /**
     * Maps a format code to a pattern: 0 date and time, 1 time only, 2 date only, 3 day/month/year
     * with time, 4 day-month-year with time; any other code keeps the default, the same as 0.
     */
    public static Long fromDatetoTime(String dob,int typd){
        String df="yyyy-MM-dd HH:mm:ss";
        switch (typd){
            case 0:
                df="yyyy-MM-dd HH:mm:ss";
                break;
            case 1:
                df="HH:mm:ss";
                break;
            case 2:
                df="yyyy-MM-dd";
                break;
            case 3:
                df="dd/MM/yyyy HH:mm:ss";
                break;
            case 4:
                df="dd-MM-yyyy HH:mm:ss";
                break;
        }
        return fromDatetoTime(dob,df);
    }

    public static String fromTimetoDate(Long time){ return fromTimetoDate(time,0); }
    /**
     * Formats epoch milliseconds with pattern df in the default time zone. A null time throws when
     * unboxed for new Date, and that exception, like any other here, yields an empty string.
     */
    public static String fromTimetoDate(Long time,String df){
        SimpleDateFormat sdf = new SimpleDateFormat(df);
        Date netDate;
        String sdate="";
        try {
            netDate = new Date(time);
            sdate=sdf.format(netDate);
        } catch (Exception e) {
            sdate="";
        }
        return sdate;
    }
    /**
     * Codes here differ from the parsing overload: 0 gives date only, 1 and 2 both give date and
     * time, and 3 and 4 use the same patterns as there; any other code gives date only, like 0.
     */
    public static String fromTimetoDate(Long time,int typd){
        String df="yyyy-MM-dd";
        switch (typd){
            case 0:
                df="yyyy-MM-dd";
                break;
            case 1:
                df="yyyy-MM-dd HH:mm:ss";
                break;
            case 2:
                df="yyyy-MM-dd HH:mm:ss";
                break;
            case 3:
                df="dd/MM/yyyy HH:mm:ss";
                break;
            case 4:
                df="dd-MM-yyyy HH:mm:ss";
                break;
        }
        return fromTimetoDate(time,df);
    }


    /**
     * Shows a dialog from layout idLayout, which must contain a TextView with id testo and a
     * Button with id esciButton, since both are looked up and used without a null check. The
     * dialog closes on that button, on back or on a touch outside, and is returned already shown
     * so the caller can dismiss it.
     */
    public static Dialog showinfoDialog(Context myContext,int idLayout,String mytitolo,String mytesto) {
        final Dialog dialog = new Dialog(myContext);

        // The no-title window feature has to be requested before setContentView, so this check
        // comes first; an empty title removes the title area.
        if (mytitolo.isEmpty())
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves visible only what the layout itself draws.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(idLayout);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle(mytitolo);
        TextView text = (TextView) dialog.findViewById(R.id.testo);
        text.setText(mytesto);
        Button dialogButton = (Button) dialog.findViewById(R.id.esciButton);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    public static Dialog showinfoDialog(Context myContext,String mytitolo,String mytesto) {
        return showinfoDialog(myContext, R.layout.manualalertdialog_custom,mytitolo,mytesto);
    }

    /**
     * True only when there is an active network that reports both available and connected; with no
     * active network the first test fails and the other calls are skipped.
     */
    public static boolean checkInternetConnection(Context context) {

        // get Connectivity Manager object to check connection
        ConnectivityManager conMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Check for network connections
        return conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo()
                .isAvailable() && conMgr.getActiveNetworkInfo().isConnected();

    }

    public boolean checkInternetConnection() {
        return checkInternetConnection(mcontext);
    }
}
