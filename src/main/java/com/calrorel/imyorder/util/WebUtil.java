/*
 * Sends commands to the order server over HTTP POST and turns its line-based replies into state
 * held on this object and in saved preferences. loaddata checks connectivity and login, queues one
 * Volley request, and reports back through a WebUtilResponseListener once the reply is parsed. The
 * reply's first line picks the handling; tagged sections anywhere in it are cut out by gestData
 * and elabora into the per-section lists. The get and set methods read and write the same
 * preference keys, where "-" means no value. verifyLicenza and setLicenza check and store the
 * licence list held in dc.licenze and then start setlicenseService.
 */
package com.calrorel.imyorder.util;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calrorel.imyorder.R;
import com.calrorel.imyorder.setlicenseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WebUtil
{

    /**
     * Marker lines in the server reply. A reply's first line is compared against the START
     * markers; sections are the lines between a START line and its matching END line.
     */
    public static final String ERRORMSGFORMATSTART = "<ERROR>";
    public static final String AGGIORNAMSGFORMATSTART = "<APPUPDATE>";
    public static final String DEBUGFORMATSTART = "<CODEBUG>";
    public static final String MANATWORKFORMATSTART = "<MANATWORK>";
    public static final String DATICLIENTEFORMATSTART = "<CODATICLIENTE>";
    public static final String DATICLIENTEFORMATEND = "</CODATICLIENTE>";
    public static final String SCHEDADITTAFORMATSTART = "<COSCHEDADITTA>";
    public static final String SCHEDADITTAFORMATEND = "</COSCHEDADITTA>";
    public static final String DEBUGFORMATEND = "</CODEBUG>";
    public static final String FORMAT1START = "<COFORMAT1>";
    public static final String FORMAT1END = "</COFORMAT1>";
    public static final String LISTAMYDBEXTFORMATSTART = "<COLISTAMYDBEXT>";
    public static final String LISTAMYDBEXTFORMATEND = "</COLISTAMYDBEXT>";
    public static final String OKMSGFORMATSTART = "<OK>";
    /**
     * Both limits hold the same millisecond value.
     */
    public static final long MONTHCO50_MAX_TIME = 3628800000L;
    public static final long MONTHCO100_MAX_TIME = 3628800000L;
    // the order server's address; the system property imyorder.server points it elsewhere (a test server)
    protected static final String HP = System.getProperty("imyorder.server", "https://www.service.example/ws/");
    /**
     * Every request from loaddata is posted to this single page; the command itself travels in the
     * POST parameters.
     */
    public static final String WSP =  HP + "cowspage.php";
    private Context context;
    /**
     * Result of the most recent operation. The listener callbacks set it asynchronously, so
     * getState only reflects a reply once the listener has fired.
     */
    private wu_error wsperror = wu_error.WU_NO_ERROR;
    /**
     * Filled from the CODEBUG section; every line is prefixed with a newline.
     */
    private String ddebug = "";
    /**
     * Lines of the COFORMAT1 section concatenated with no separator; read through getFormat1Data.
     */
    private String format1data = "";
    /**
     * Preference keys for the customer data saved after a DATICLIENTE reply. The value "-" marks
     * an entry as cleared, and the getters skip it.
     */
    private static final String LOGINLASTDATA = "loginlastdata";
    private static final String LOGINNOMEDITTE = "loginnditte";
    private static final String LOGINUTENTIEMAIL = "loginutentiem";
    private static final String LOGINSTATO = "loginstato";
    private static final String LOGINLICENZE = "loginlicenze";
    private static final String LISTAMYDBESTERNI = "lmydbext";
    /**
     * Copy of the external DB list. A later reply that sends "norefresh" restores the list from
     * this copy.
     */
    private static final String LISTAMYDBESTERNI_BACKUP = "lmydbext_bk";
    public daticliente dc = new daticliente();
    public schedaditta sd = null;
    /**
     * Raw section lines collected by elabora, before they are handed on to dc or a new
     * schedaditta.
     */
    private ArrayList<String> dcarray = new ArrayList<>();
    private ArrayList<String> sdarray = new ArrayList<>();
    private ArrayList<String> lmydbextarray = new ArrayList<>();
    // one request queue for the whole app, made on the first request
    private static RequestQueue MyRequestQueue;




    /**
     * Called once per request, with success, a message to show (empty on success and on the update
     * and maintenance replies), and the reply split into lines.
     */
    public interface WebUtilResponseListener
    {
        public void state(boolean err, String msgerr, ArrayList<String> data);
    }

    public enum comandiTipologia
    {
        DATICLIENTE,
        SCHEDADITTA,
        GENERIC
    }

    public enum comandiMode
    {
        MANAGER,
        GUEST
    }

    public enum comandi
    {
        NEW,
        LOAD_OR_NEW,
        LOAD,
        LOAD_NOMI_DITTE,
        SEARCH_TESTO,
        SAVE,
        UPDATE,
        UPDATE_PWDPC,
        DELETE,
        RENAME,
        NEW_LICENSE,
        DELETE_LICENSE,
        SET_LOCK_ON,
        SET_LOCK_OFF
    }

    /**
     * Outcome codes exposed through getState. WU_NO_ERROR is reset at the start of every loaddata
     * call.
     */
    public static enum wu_error
    {
        WU_NO_ERROR,
        WU_ERROR,
        WU_LOGIN_ERROR,
        WU_USER_DISABLED,
        WU_AGGIORNARE,
        WU_SERVER_ERROR,
        WU_RESPONSE_ERROR,
        WU_INVALID_LICENZE,
        WU_NO_INTERNET_CONNECTION,
        WU_MAN_AT_WORK
    }


    /**
     * Numbered server error codes. The code sent on the second line of an ERROR reply indexes the
     * R.array.serv_err strings directly.
     */
    private static enum server_error
    {
        NO_DB_CONNECTION(1),
        GENERAL_ILLEGAL_VALUE(2),
        UNKNOW_CMD(3),
        NO_EXECUTE_CMD_NEW(4),
        NO_EXECUTE_CMD_LOAD(5),
        NO_EXECUTE_CMD_UPDATE(6),
        UNKNOW_USER(7),
        ILLEGAL_PARAMETER_MODE(8),
        ILLEGAL_OPERATION(9),
        APP_ERROR_MSG(10),
        DISABLED_USER(11),
        USER_ALL_READY_EXYSTS(12),
        PARAM7_ERROR(13),
        LOAD_SCHEDADITTA_ERROR(14),
        LOCK_SCHEDADITTA_ERROR(15),
        LICENSE_ERROR(16),
        LICENSE_VALUE_ERROR(17),
        NEW_SCHEDADITTA_ERROR(18),
        LICENSE_MAX_DITTE(19),
        NO_EXECUTE_CMD_RENAME(20),
        NO_EXECUTE_CMD_DELETE(21),
        SAVE_SCHEDADITTA_ERROR(22),
        GUEST_LOGIN_ERROR(23),
        NO_EXECUTE_CMD_PWDPC(24),
        UPDATE_PWDPC_ERROR(25);

        private int value;

        private server_error(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


    /**
     * Copies lines i..f inclusive of the reply into the store chosen by the section marker, after
     * clearing that store. It returns f + 1, so when gestData passes the END index minus one, the
     * result is the END line's index. For example, with START at 0, lines at 1–2 and END at 3,
     * elabora(…,1,2) returns 3, and gestData's i++ moves on to 4.
     */
    private int elabora(String tipologia, ArrayList<String> data, int i, int f)
    {
        String s, ss;
        int i1;
        int sz = data.size();

        // Bad bounds or an unknown marker still return f + 1, so the caller keeps moving forward
        // instead of looping.
        if (f > sz || f < i || i < 0 || i > sz)
        {
            return f + 1;
        }

        // Clearing happens before the loop, so a section that appears again replaces the earlier
        // content rather than adding to it.
        switch (tipologia)
        {
            case DATICLIENTEFORMATSTART:
                dc.clear();
                dcarray.clear();
                break;
            case SCHEDADITTAFORMATSTART:
                sdarray.clear();
                break;
            case FORMAT1START:
                format1data = "";
                break;
            case DEBUGFORMATSTART:
                ddebug = "";
                break;
            case LISTAMYDBEXTFORMATSTART:
                lmydbextarray.clear();
                break;
            default:
                return f + 1;
        }

        // Collects the joined lines locally; nothing reads the result after the loop.
        ss = "";
        for (i1 = i; i1 <= f; i1++)
        {
            s = data.get(i1);
            if (!ss.isEmpty())
            {
                ss += "\n";
            }
            ss += s;

            switch (tipologia)
            {
                case DATICLIENTEFORMATSTART:
                    dcarray.add(s);
                    break;
                case SCHEDADITTAFORMATSTART:
                    sdarray.add(s);
                    break;
                case FORMAT1START:
                    format1data += s;
                    break;
                case DEBUGFORMATSTART:
                    ddebug += "\n" + s;
                    break;
                // Each line is split on commas and replaces the list, so with several lines only
                // the last one's values remain.
                case LISTAMYDBEXTFORMATSTART:
                    lmydbextarray = MyUtil.split(s, ",");
                    break;
            }
        }
        return f + 1;
    }


    /**
     * Scans the whole reply for any tagged section, not only the one named on the first line. For
     * example, a DATICLIENTE reply can also carry a COLISTAMYDBEXT block. It always returns true;
     * the callers' false branches are never taken.
     */
    private boolean gestData(ArrayList<String> data)
    {
        int sz = data.size();
        int f, i = 0;
        String s;

        while (i < sz)
        {
            s = data.get(i);

            switch (s)
            {
                case DATICLIENTEFORMATSTART:
                    i++;
                    // indexOf finds the first END marker in the whole reply. If that marker is not
                    // after the START line, elabora is skipped and the section's lines are scanned
                    // as ordinary lines.
                    f = data.indexOf(DATICLIENTEFORMATEND);
                    if (f > i)
                    {
                        i = elabora(DATICLIENTEFORMATSTART, data, i, f - 1);
                    }
                    break;
                case SCHEDADITTAFORMATSTART:
                    i++;
                    f = data.indexOf(SCHEDADITTAFORMATEND);
                    if (f > i)
                    {
                        i = elabora(SCHEDADITTAFORMATSTART, data, i, f - 1);
                    }
                    break;
                case FORMAT1START:
                    i++;
                    f = data.indexOf(FORMAT1END);
                    if (f > i)
                    {
                        i = elabora(FORMAT1START, data, i, f - 1);
                    }
                    break;
                case DEBUGFORMATSTART:
                    i++;
                    f = data.indexOf(DEBUGFORMATEND);
                    if (f > i)
                    {
                        i = elabora(DEBUGFORMATSTART, data, i, f - 1);
                    }
                    break;
                case LISTAMYDBEXTFORMATSTART:
                    i++;
                    f = data.indexOf(LISTAMYDBEXTFORMATEND);
                    if (f > i)
                    {
                        i = elabora(LISTAMYDBEXTFORMATSTART, data, i, f - 1);
                    }
                    break;
                default:
                    break;
            }
            // Steps past the END line that elabora's return left i on, or past an ordinary line.
            i++;
        }

        return true;
    }


    /**
     * The context is kept for resources, preferences, the request queue and starting the licence
     * service.
     */
    public WebUtil(Context mycontext)
    {
        context = mycontext;
    }


    /**
     * Returns false only when the request could not be sent: no connection
     * (WU_NO_INTERNET_CONNECTION) or not logged in (WU_LOGIN_ERROR). In those cases the listener
     * is never called. True means only that the request was queued; the result arrives later
     * through the listener.
     */
    public boolean loaddata(final comandiTipologia ct,
                            final comandi cl, final comandiMode usertype,
                            final String dbtoaccess, final String param, final MyUtil myutil,
                            final lgUtil lgutil, final WebUtilResponseListener rl)
    {
        boolean stato = true;


        // Reset first, so a failure from an earlier call does not stay visible.
        wsperror = wu_error.WU_NO_ERROR;


        if (!myutil.checkInternetConnection())
        {
            stato = false;
            wsperror = wu_error.WU_NO_INTERNET_CONNECTION;
        }
        else
        {
            // Both conditions are required: an active login and an lgUtil error code of NO_ERROR.
            if (!(lgutil.isLogin() && lgutil.getErr() == lgUtil.error_code.NO_ERROR))
            {
                stato = false;
                wsperror = wu_error.WU_LOGIN_ERROR;
            }
            else
            {
                // Keyed by the login ID. The same instance handles the request parameters and the
                // reply, so both sides use the same key.
                final MCrypt mcrypt = new MCrypt(lgutil.getID());
                // The application context is used so the shared queue does not hold on to the
                // caller's context.
                if (MyRequestQueue == null) MyRequestQueue = Volley.newRequestQueue(context.getApplicationContext());

                final StringRequest MyStringRequest = new StringRequest(Request.Method.POST, WSP, new Response.Listener<String>()
                {
                    // Runs after Volley delivers the reply. Every path calls the listener once,
                    // either with true and the lines or with false and a message.
                    @Override
                    public void onResponse(String response)
                    {
                        ArrayList<String> data = new ArrayList<>();
                        String s = "";
                        try
                        {
                            // A reply that mcrypt cannot decrypt is treated as a login problem.
                            // data then holds one empty string, since s was not assigned.
                            s = mcrypt.decrypt(response);
                        }
                        catch (Exception e)
                        {
                            wsperror = wu_error.WU_LOGIN_ERROR;
                            data.add(s);
                            rl.state(false, context.getString(R.string.errorecaricamento_WU), data);
                            return;
                        }

                        // An empty result, like an unknown first line, reports failure, but uses
                        // entry 8 of R.array.errorservice as the message.
                        if (s.isEmpty())
                        {
                            wsperror = wu_error.WU_RESPONSE_ERROR;
                            data.add(s);
                            rl.state(false, context.getResources().getStringArray(R.array.errorservice)[8], data);
                            return;
                        }

                        // Later branches compare whole lines with the markers, so tags have to sit
                        // on lines of their own.
                        data = MyUtil.split(s, "\n");
                        int sz = data.size();
                        if (sz < 1)
                        {
                            wsperror = wu_error.WU_RESPONSE_ERROR;
                            rl.state(false, context.getResources().getStringArray(R.array.errorservice)[8], data);
                            return;
                        }

                        // Only the first line decides how the reply is handled; the later branches
                        // look for the matching END line anywhere in the reply.
                        switch (data.get(0))
                        {
                            // Maintenance and update replies report failure with an empty message.
                            // The caller has to check getState to tell them apart.
                            case MANATWORKFORMATSTART:
                                wsperror = wu_error.WU_MAN_AT_WORK;
                                rl.state(false, "", data);
                                return;

                            case AGGIORNAMSGFORMATSTART:
                                wsperror = wu_error.WU_AGGIORNARE;
                                rl.state(false, "", data);
                                return;

                            // The second line is read as the server error code. Code 0 also sets
                            // WU_USER_DISABLED. A non-numeric code, or one outside
                            // R.array.serv_err, throws and falls back to the generic loading
                            // message.
                            case ERRORMSGFORMATSTART:
                                wsperror = wu_error.WU_ERROR;
                                try
                                {
                                    if (sz > 1)
                                    {
                                        switch (Integer.valueOf(data.get(1)))
                                        {
                                            case 0:
                                                wsperror = wu_error.WU_USER_DISABLED;
                                                break;
                                        }

                                        rl.state(false, context.getResources().getStringArray(R.array.serv_err)[Integer.valueOf(data.get(1))], data);
                                    }
                                    else
                                    {
                                        rl.state(false, context.getString(R.string.errorecaricamento_WU), data);
                                    }
                                }
                                catch (Exception e)
                                {
                                    rl.state(false, context.getString(R.string.errorecaricamento_WU), data);
                                }
                                return;

                            // Updates only the external DB list. The list is saved under
                            // LISTAMYDBESTERNI, not the backup key that the DATICLIENTE branch
                            // uses.
                            case LISTAMYDBEXTFORMATSTART:

                                if (!data.contains(LISTAMYDBEXTFORMATEND))
                                {
                                    wsperror = wu_error.WU_RESPONSE_ERROR;
                                    rl.state(false, context.getString(R.string.errorecaricamento_WU), data);
                                    return;
                                }

                                if (!gestData(data))
                                {
                                    wsperror = wu_error.WU_SERVER_ERROR;
                                    rl.state(false, context.getString(R.string.errorecaricamento_WU), data);
                                    return;
                                }

                                try
                                {
                                    // A first entry of "norefresh" means the server sent no new
                                    // list, so the previously saved one is reloaded. Any other
                                    // list is saved for next time. An empty list leaves the
                                    // preferences alone.
                                    if (lmydbextarray.size() > 0)
                                    {
                                        if (lmydbextarray.get(0).equals("norefresh"))
                                        {
                                            lmydbextarray = MyUtil.split(myutil.loadPrefs(LISTAMYDBESTERNI),",");
                                        }
                                        else
                                        {
                                            myutil.setPrefs(LISTAMYDBESTERNI, MyUtil.join(lmydbextarray, ","));
                                        }
                                    }
                                }
                                catch (Exception e)
                                {
                                    rl.state(false, context.getString(R.string.errorestockingdati_WU), data);
                                    return;
                                }
                                wsperror = wu_error.WU_NO_ERROR;
                                rl.state(true, "", data);
                                break;

                            // The COFORMAT1 content is left in format1data for getFormat1Data; the
                            // listener only gets the raw lines.
                            case FORMAT1START:

                                if (!data.contains(FORMAT1END))
                                {
                                    wsperror = wu_error.WU_RESPONSE_ERROR;
                                    rl.state(false, context.getString(R.string.errorecaricamento_WU), data);
                                    return;
                                }

                                if (!gestData(data))
                                {
                                    wsperror = wu_error.WU_SERVER_ERROR;
                                    rl.state(false, context.getString(R.string.errorecaricamento_WU), data);
                                    return;
                                }
                                wsperror = wu_error.WU_NO_ERROR;
                                rl.state(true, "", data);
                                break;

                            // The previous parse is dropped before validating, so a failed reply
                            // leaves sd null rather than stale.
                            case SCHEDADITTAFORMATSTART:

                                ddebug = "";
                                sd = null;
                                sdarray.clear();

                                if (!data.contains(SCHEDADITTAFORMATEND))
                                {
                                    wsperror = wu_error.WU_RESPONSE_ERROR;
                                    rl.state(false, context.getString(R.string.errorecaricamento_WU), data);
                                    return;
                                }

                                if (!gestData(data))
                                {
                                    wsperror = wu_error.WU_SERVER_ERROR;
                                    rl.state(false, context.getString(R.string.errorecaricamento_WU), data);
                                    return;
                                }

                                try
                                {
                                    // Built from the lines collected by gestData. If the
                                    // constructor throws, or the state is anything but NO_ERROR,
                                    // the listener gets failure. A disabled state also sets
                                    // WU_USER_DISABLED.
                                    sd = new schedaditta(sdarray, context);
                                    if (sd.getState() != daticliente.msgstato.NO_ERROR)
                                    {
                                        switch (sd.getState())
                                        {
                                            case WARN_STATO_DISABLED:
                                                wsperror = wu_error.WU_USER_DISABLED;
                                                rl.state(false, context.getResources().getStringArray(R.array.errorservice)[8], data);
                                                break;
                                            default:
                                                wsperror = wu_error.WU_ERROR;
                                                rl.state(false, context.getString(R.string.errorecaricamento_WU), data);
                                                break;
                                        }
                                        return;
                                    }
                                }
                                catch (Exception e)
                                {
                                    rl.state(false, context.getString(R.string.errorestockingdati_WU), data);
                                    return;
                                }
                                wsperror = wu_error.WU_NO_ERROR;
                                rl.state(true, "", data);
                                break;

                            // All customer state and saved login preferences are cleared to "-"
                            // before parsing. If the reply turns out to be bad, the getters then
                            // find no usable saved value.
                            case DATICLIENTEFORMATSTART:
                                ddebug = "";
                                dc.clear();
                                sd = null;
                                dcarray.clear();
                                sdarray.clear();
                                lmydbextarray.clear();
                                myutil.setPrefs(LOGINLASTDATA, "-");
                                myutil.setPrefs(LOGINNOMEDITTE, "-");
                                myutil.setPrefs(LOGINUTENTIEMAIL, "-");
                                myutil.setPrefs(LOGINSTATO, "-");
                                myutil.setPrefs(LOGINLICENZE, "-");
                                myutil.setPrefs(LISTAMYDBESTERNI, "-");


                                // Without an END marker the section is never collected. The check
                                // fails early with WU_RESPONSE_ERROR.
                                if (!data.contains(DATICLIENTEFORMATEND))
                                {
                                    wsperror = wu_error.WU_RESPONSE_ERROR;
                                    rl.state(false, context.getString(R.string.errorecaricamento_WU), data);
                                    return;
                                }

                                if (!gestData(data))
                                {
                                    wsperror = wu_error.WU_SERVER_ERROR;
                                    rl.state(false, context.getString(R.string.errorecaricamento_WU), data);
                                    return;
                                }

                                try
                                {
                                    // Expects at least five section lines in order: a long, two
                                    // strings, an int and the licence string. Fewer lines or a
                                    // non-numeric field throws and reports the storing-data
                                    // message.
                                    dc.setDaticliente(lgutil.getID(), lgutil.getEmail(), Long.valueOf(dcarray.get(0)),
                                            dcarray.get(1), dcarray.get(2), Integer.valueOf(dcarray.get(3)), dcarray.get(4));
                                    if (dc.getState() != daticliente.msgstato.NO_ERROR)
                                    {
                                        switch (dc.getState())
                                        {
                                            case WARN_STATO_DISABLED:
                                                wsperror = wu_error.WU_USER_DISABLED;
                                                rl.state(false, context.getResources().getStringArray(R.array.errorservice)[8], data);
                                                break;
                                            default:
                                                wsperror = wu_error.WU_ERROR;
                                                rl.state(false, context.getString(R.string.errorecaricamento_WU), data);
                                                break;
                                        }
                                        return;
                                    }
                                    // Only after dc accepts the data are the five lines saved
                                    // under the login keys that the getters read.
                                    myutil.setPrefs(LOGINLASTDATA, dcarray.get(0));
                                    myutil.setPrefs(LOGINNOMEDITTE, dcarray.get(1));
                                    myutil.setPrefs(LOGINUTENTIEMAIL, dcarray.get(2));
                                    myutil.setPrefs(LOGINSTATO, dcarray.get(3));
                                    myutil.setPrefs(LOGINLICENZE, dcarray.get(4));
                                    if (lmydbextarray.size() > 0)
                                    {
                                        // "norefresh" restores the list from the backup key,
                                        // treating "-" as empty. Any other list overwrites the
                                        // backup. A reply with no list clears the backup.
                                        if (lmydbextarray.get(0).equals("norefresh"))
                                        {
                                            s = myutil.loadPrefs(LISTAMYDBESTERNI_BACKUP);
                                            if (s.equals("-"))
                                            {
                                                s = "";
                                            }
                                            lmydbextarray = MyUtil.split(s,",");

                                        }
                                        else
                                        {
                                            myutil.setPrefs(LISTAMYDBESTERNI_BACKUP, MyUtil.join(lmydbextarray, ","));
                                        }
                                    }
                                    else
                                    {
                                        myutil.setPrefs(LISTAMYDBESTERNI_BACKUP, "");
                                    }
                                }
                                catch (Exception e)
                                {
                                    rl.state(false, context.getString(R.string.errorestockingdati_WU), data);
                                    return;
                                }
                                wsperror = wu_error.WU_NO_ERROR;
                                rl.state(true, "", data);
                                break;

                            // Plain acknowledgement: no parsing, success with the raw lines.
                            case OKMSGFORMATSTART:
                                wsperror = wu_error.WU_NO_ERROR;
                                rl.state(true, "", data);
                                break;

                            // Any other first line, including text before the marker, is a
                            // response error.
                            default:
                                wsperror = wu_error.WU_RESPONSE_ERROR;
                                rl.state(false, context.getString(R.string.errorecaricamento_WU), data);
                                break;
                        }
                    }
                }, new Response.ErrorListener()
                {
                    // Network or HTTP failure. The listener gets an empty list. If the string
                    // resource lookup throws, the first entry of R.array.errorservice is used
                    // instead.
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {

                        try
                        {
                            wsperror = wu_error.WU_ERROR;
                            rl.state(false, context.getResources().getString(R.string.errservicenot), new ArrayList<String>());
                        }
                        catch (Exception e)
                        {
                            wsperror = wu_error.WU_SERVER_ERROR;
                            rl.state(false, context.getResources().getStringArray(R.array.errorservice)[0], new ArrayList<String>());
                        }
                    }
                })
                {
                    // Builds the POST form from the command, its kind, the user mode, the target
                    // DB name and the extra parameter. param1 and param7 go through mcrypt, the
                    // rest are Base64 encoded. If any step throws, param1 becomes the ERROR
                    // marker, param2 carries the exception message, and the others are sent
                    // unencoded.
                    @Override
                    protected Map<String, String> getParams()
                    {
                        Map<String, String> MyData = new HashMap<>();
                        String p3 = ct.toString(), p4 = cl.toString(),
                                p5 = usertype.toString(), p6 = dbtoaccess, p7 = param;

                        try
                        {
                            MyData.put("param1", mcrypt.encrypt(lgutil.getEmail()));
                            MyData.put("param2", Base64.encodeToString(MCrypt.getKey(lgutil.getID()).getBytes(), Base64.DEFAULT));
                            MyData.put("param3", Base64.encodeToString(p3.getBytes(), Base64.DEFAULT));
                            MyData.put("param4", Base64.encodeToString(p4.getBytes(), Base64.DEFAULT));
                            MyData.put("param5", Base64.encodeToString(p5.getBytes(), Base64.DEFAULT));
                            MyData.put("param6", Base64.encodeToString(p6.getBytes(), Base64.DEFAULT));
                            MyData.put("param7", mcrypt.encrypt(p7));
                        }
                        catch (Exception e)
                        {
                            MyData.put("param1", "<ERROR>");
                            MyData.put("param2", e.getMessage());
                            MyData.put("param3", p3);
                            MyData.put("param4", p4);
                            MyData.put("param5", p5);
                            MyData.put("param6", p6);
                            MyData.put("param7", p7);
                        }
                        return MyData;
                    }
                };

                // The callbacks above read and write this object's fields, so the same WebUtil
                // instance should not be reused for another request until the listener has fired.
                MyRequestQueue.add(MyStringRequest);
            }
        }

        return stato;
    }


    /**
     * Outcome of the last call that set it, which may be a reply that arrived after loaddata
     * returned.
     */
    public wu_error getState()
    {
        return wsperror;
    }


    public String getFormat1Data()
    {
        return format1data;
    }


    /**
     * Reads the saved value into dc.lastdata when one is present, writes it back, and returns it.
     * With "-" or an empty value, the value already in dc.lastdata is returned and saved. A
     * non-numeric saved value returns -1.
     */
    public long getLastData(MyUtil myutil)
    {

        String s = myutil.loadPrefs(LOGINLASTDATA).trim();
        try
        {

            if (!s.isEmpty() && !s.equals("-"))
            {
                dc.lastdata = Long.valueOf(s);
            }
            wsperror = wu_error.WU_NO_ERROR;
            myutil.setPrefs(LOGINLASTDATA, String.valueOf(dc.lastdata));
            return dc.lastdata;
        }
        catch (Exception e)
        {
            return -1;
        }

    }


    /**
     * Same pattern as getLastData: the saved value wins when present, and the result is written
     * back to the preferences.
     */
    public String getNomeDitte(MyUtil myutil)
    {
        String s = myutil.loadPrefs(LOGINNOMEDITTE).trim();
        try
        {

            if (!s.isEmpty() && !s.equals("-"))
            {
                dc.ditte = s;
            }
            wsperror = wu_error.WU_NO_ERROR;
            myutil.setPrefs(LOGINNOMEDITTE, dc.ditte);
            return dc.ditte;
        }
        catch (Exception e)
        {
            return "";
        }
    }


    /**
     * Reads the saved value but, unlike getNomeDitte, does not write it back.
     */
    public String getUtenti(MyUtil myutil)
    {
        String s = myutil.loadPrefs(LOGINUTENTIEMAIL).trim();
        try
        {

            if (!s.isEmpty() && !s.equals("-"))
            {
                dc.utenti = s;
            }
            wsperror = wu_error.WU_NO_ERROR;
            return dc.utenti;
        }
        catch (Exception e)
        {
            return "";
        }
    }


    /**
     * A non-numeric saved value returns -1, and dc.stato stays unchanged.
     */
    public Integer getStato(MyUtil myutil)
    {
        String s = myutil.loadPrefs(LOGINSTATO).trim();
        try
        {

            if (!s.isEmpty() && !s.equals("-"))
            {
                dc.stato = Integer.valueOf(s);
            }
            wsperror = wu_error.WU_NO_ERROR;
            return dc.stato;
        }
        catch (Exception e)
        {
            return -1;
        }
    }


    /**
     * With "-" or an empty value, whatever dc.licenze already holds is returned.
     */
    public String getLicenze(MyUtil myutil)
    {
        String s = myutil.loadPrefs(LOGINLICENZE).trim();
        try
        {

            if (!s.isEmpty() && !s.equals("-"))
            {
                dc.licenze = s;
            }
            wsperror = wu_error.WU_NO_ERROR;
            return dc.licenze;
        }
        catch (Exception e)
        {
            return "0,0,0,0";
        }
    }


    /**
     * The name is trimmed before it is stored both in dc and in the preferences.
     */
    public boolean setNomeDitte(MyUtil myutil, String nd)
    {
        nd = nd.trim();

        dc.ditte = nd;
        myutil.setPrefs(LOGINNOMEDITTE, nd);
        return true;
    }


    /**
     * The saved value is set to "-" first, so a rejected value leaves no licence saved, even if
     * dc.licenze still holds the old one. Only two or four comma-separated fields are accepted;
     * "id,123" passes, "id,123,x" does not. String.split drops trailing empty fields, so
     * "id,123,," counts as 2.
     */
    public boolean setLicenze(MyUtil mu, String licenze)
    {
        mu.setPrefs(LOGINLICENZE, "-");
        if (licenze.trim().isEmpty())
        {
            return false;
        }

        int i = licenze.split(",").length;
        if (i == 2 || i == 4)
        {
            mu.setPrefs(LOGINLICENZE, licenze);
            dc.licenze = licenze;
            return true;
        }
        else
        {
            return false;
        }
    }


    /**
     * Checks the licence named by tl. Its preference has to hold the name itself, which setLicenza
     * writes on success. The matching fields of the licence list must then hold an id and a time
     * that has not expired. A valid licence is stored again through setLicenza, which needs a
     * connection, and the result of that call is returned.
     */
    public boolean verifyLicenza(String tl, lgUtil lgu, MyUtil mu)
    {
        if (dc.licenze == null)
        {
            wsperror = wu_error.WU_INVALID_LICENZE;
            return false;
        }

        // Read through getLicenze, so a saved value takes priority over the one in dc.
        String[] d = getLicenze(mu).split(",");
        final long attuali_mSec = MyUtil.getTime();
        boolean ll;
        String id, t;
        long data;

        switch (tl)
        {
            case "monthco50releaselight":
                ll = mu.loadPrefs(tl).equals(tl);
                if (!ll)
                {
                    wsperror = wu_error.WU_INVALID_LICENZE;
                    return false;
                }

                if (d.length < 2)
                {
                    wsperror = wu_error.WU_INVALID_LICENZE;
                    return false;
                }

                // Uses the first two fields; any number of fields from two up is accepted.
                id = d[0];
                t = d[1];
                try
                {
                    // "-", "0" or empty means no purchase time. A non-numeric time throws and
                    // gives WU_ERROR.
                    if (t.equals("-") || t.equals("0") || t.isEmpty())
                    {
                        wsperror = wu_error.WU_INVALID_LICENZE;
                        return false;
                    }

                    data = Long.valueOf(t);
                    // The time is valid while it plus 2678400000 ms is not before now. For
                    // example, with t = 1000 and now = 2678402000, 2678401000 < now, so the
                    // licence is refused.
                    if (data + 2678400000L < attuali_mSec)
                    {
                        wsperror = wu_error.WU_INVALID_LICENZE;
                        return false;
                    }
                    wsperror = wu_error.WU_NO_ERROR;
                    return setLicenza(tl, lgu, mu, id, data);
                }
                catch (Exception e)
                {
                    wsperror = wu_error.WU_ERROR;
                    return false;
                }

            case "monthco100releaselight":
                ll = mu.loadPrefs(tl).equals(tl);
                if (!ll)
                {
                    wsperror = wu_error.WU_INVALID_LICENZE;
                    return false;
                }

                // This licence uses the third and fourth fields, so the list has to have exactly
                // four.
                if (d.length != 4)
                {
                    wsperror = wu_error.WU_INVALID_LICENZE;
                    return false;
                }
                id = d[2];
                t = d[3];
                try
                {
                    if (t.equals("-") || t.equals("0") || t.isEmpty())
                    {
                        wsperror = wu_error.WU_INVALID_LICENZE;
                        return false;
                    }

                    data = Long.valueOf(t);
                    if (data + 2678400000L < attuali_mSec)
                    {
                        wsperror = wu_error.WU_INVALID_LICENZE;
                        return false;
                    }
                    wsperror = wu_error.WU_NO_ERROR;
                    return setLicenza(tl, lgu, mu, id, data);
                }
                catch (Exception e)
                {
                    wsperror = wu_error.WU_ERROR;
                    return false;
                }
        }

        // Any other licence name is an error.
        wsperror = wu_error.WU_ERROR;
        return false;
    }


    /**
     * Writes id and time into the fields for licence tl in dc.licenze, saves them, and starts
     * setlicenseService with the user, the login ID and "tl,id,time". It needs a connection, a
     * non-blank id and a time above zero. If the same id and time are already stored, it returns
     * true without saving or starting the service.
     */
    public boolean setLicenza(String tl, lgUtil lgu, MyUtil mu, String id, long data)
    {
        final String PACKAGE_NAME = context.getPackageName();

        if (!mu.checkInternetConnection())
        {
            wsperror = wu_error.WU_NO_INTERNET_CONNECTION;
            return false;
        }

        if (dc == null || id.trim().isEmpty() || data <= 0)
        {
            wsperror = wu_error.WU_INVALID_LICENZE;
            return false;
        }

        // Split on commas, so a value shorter than two fields is replaced by four empty ones
        // below.
        String[] d = dc.licenze.split(",");

        switch (tl)
        {
            case "monthco50releaselight":
                if (d.length < 2)
                {
                    d = new String[]{"", "", "", ""};
                }

                // For example, if the list already holds "A,5" and the call is for id A and time
                // 5, nothing is stored and the service is not started again.
                if (!id.isEmpty() && d[0].equals(id) && d[1].equals(String.valueOf(data)))
                {
                    return true;
                }

                d[0] = id;
                d[1] = String.valueOf(data);
                // setLicenze checks the field count again. On refusal, the three saved entries for
                // this licence are reset to "-".
                if (!setLicenze(mu, MyUtil.join(d, ",")))
                {
                    MyUtil.setPrefs("monthco50releaselight", "-", context);
                    MyUtil.setPrefs("monthco50id", "-", context);
                    MyUtil.setPrefs("monthco50data", "-", context);
                    wsperror = wu_error.WU_INVALID_LICENZE;
                    return false;
                }
                else
                {
                    // Saving the name under its own key is what lets verifyLicenza's first check
                    // pass next time.
                    mu.setPrefs("monthco50releaselight", "monthco50releaselight");
                    mu.setPrefs("monthco50id", id);
                    mu.setPrefs("monthco50data", String.valueOf(data));
                }
                break;

            case "monthco100releaselight":
                if (d.length < 2)
                {
                    d = new String[]{"", "", "", ""};
                }
                else if (d.length != 4)
                {
                    d = new String[]{d[0], d[1], "", ""};
                }

                if (!id.isEmpty() && d[2].equals(id) && d[3].equals(String.valueOf(data)))
                {
                    return true;
                }

                d[2] = id;
                d[3] = String.valueOf(data);
                if (!setLicenze(mu, MyUtil.join(d, ",")))
                {
                    MyUtil.setPrefs("monthco100releaselight", "-", context);
                    MyUtil.setPrefs("monthco100id", "-", context);
                    MyUtil.setPrefs("monthco100data", "-", context);
                    wsperror = wu_error.WU_INVALID_LICENZE;
                    return false;
                }
                else
                {
                    mu.setPrefs("monthco100releaselight", "monthco100releaselight");
                    mu.setPrefs("monthco100id", id);
                    mu.setPrefs("monthco100data", String.valueOf(data));
                }
                break;
            default:
                wsperror = wu_error.WU_ERROR;
                return false;
        }

        // Extra keys are prefixed with the package name. The licence extra joins tl, id and time
        // with commas.
        Intent intent = new Intent(context, setlicenseService.class);
        intent.putExtra(PACKAGE_NAME + ".user", lgu.getEmail());
        intent.putExtra(PACKAGE_NAME + ".id", lgu.getID());
        intent.putExtra(PACKAGE_NAME + ".license", tl + "," + id + "," + data);
        context.startService(intent);

        wsperror = wu_error.WU_NO_ERROR;
        return true;
    }


    /**
     * Returns the saved list when there is one. Otherwise the current in-memory list is saved and
     * returned. The returned list is the field itself, not a copy.
     */
    public ArrayList<String> getMyExtDB(MyUtil myutil)
    {
        String s = myutil.loadPrefs(LISTAMYDBESTERNI).trim();
        try
        {

            // "-" or empty counts as nothing saved, so the in-memory list, which may be empty,
            // gets written.
            if (!s.isEmpty() && !s.equals("-"))
            {
                lmydbextarray = MyUtil.split(s, ",");
            }
            else
            {
                myutil.setPrefs(LISTAMYDBESTERNI, MyUtil.join(lmydbextarray, ","));
            }
            wsperror = wu_error.WU_NO_ERROR;
            return lmydbextarray;
        }
        catch (Exception e)
        {
            return new ArrayList<>();
        }
    }
}
