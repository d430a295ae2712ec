/*
 * List adapter for the external databases the user can access, showing one row per owner email.
 * Each row has an "enter" view that opens MyCloudOrderActivity in GUEST mode on that owner's
 * database. The constructor takes the flat list from WebUtil.getMyExtDB, in which entries
 * alternate between email and state. It keeps the whole list in myextdb and only the emails in
 * emailproprietariodb. For row p, the click handler reads the email at index p and the state at
 * index 2p+1.
 */
package com.calrorel.imyorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrorel.imyorder.util.MyUtil;
import com.calrorel.imyorder.util.WebUtil;

import java.util.ArrayList;

public class coextadapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Only the even-indexed entries of the flat list; its size is the row count.
     */
    private ArrayList<String> emailproprietariodb = new ArrayList<String>();
    /**
     * Full alternating email/state list, read by index in the click handler.
     */
    private ArrayList<String> myextdb;

    public coextadapter(MyUtil myutil, WebUtil webUtil){
        context = myutil.getContext();
        // Without a context, the inflater and myextdb stay unset and the email list stays empty,
        // so getCount returns 0.
        if(context != null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The counter starts at 1, so the odd counter values pick indices 0, 2, 4 and so on.
            // For example, [a, 1, b, 2] gives the emails [a, b].
            int counter = 1;
            myextdb = webUtil.getMyExtDB(myutil);
            // entries alternate email / state: keep only the emails
            for(String email : webUtil.getMyExtDB(myutil)){
                if((counter++ & 1) == 1) emailproprietariodb.add(email);
            }
        }
    }
    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        if(v == null)v = inflater.inflate(R.layout.extcodbitem, null);

        if(position < 0 || position >= 33) return v;

        TextView tw = (TextView) v.findViewById(R.id.emailutenteTW);
        // When a position has no email, the row shows the R.string.sb text instead.
        tw.setText(position < emailproprietariodb.size() ? emailproprietariodb.get(position):context.getString(R.string.sb));

        tw = (TextView) v.findViewById(R.id.entraTW);
        // The row position is stored in the tag, and the listener reads it back from the clicked
        // view.
        tw.setTag(position);

        tw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pkg = context.getPackageName();
                int position = Integer.valueOf(v.getTag().toString());

                Intent data = new Intent(context, MyCloudOrderActivity.class);
                // The state for row p sits right after its email, at index 2p+1; row 1, for
                // example, reads index 3.
                data.putExtra(pkg + ".dcstato", myextdb.get((position * 2) + 1));
                data.putExtra(pkg + ".usertype", WebUtil.comandiMode.GUEST.name());
                data.putExtra(pkg + ".dbtoaccess", emailproprietariodb.get(position));
                context.startActivity(data);
            }
        });

        return v;
    }

    @Override
    public int getCount() {
        return emailproprietariodb.size();
    }

    /**
     * Rows are never looked up by item or id, so these return fixed values.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

}
