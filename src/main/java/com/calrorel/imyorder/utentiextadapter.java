package com.calrorel.imyorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrorel.imyorder.util.MyUtil;

import java.util.ArrayList;

/**
 * Lists the external users of the cloud, one row per email with its rights (2 read/write, 1 read
 * only). It takes the emails and the rights as two comma-joined lists and gives the users back in
 * the shape of the shared-database list, email,rights,email,rights..., and the PC passwords typed
 * here as email,password,...
 */
public class utentiextadapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<String> emailutenti;
    private ArrayList<String> dirittiutenti;
    private ArrayList<String> pwdpcutenti = new ArrayList<>();

    public utentiextadapter(Context context, String emailutenti, String dirittiutenti) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.emailutenti = MyUtil.split(emailutenti, ",");
        this.dirittiutenti = MyUtil.split(dirittiutenti, ",");
        for (int i = 0; i < this.emailutenti.size(); i++) pwdpcutenti.add("");
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) v = inflater.inflate(R.layout.utenteextitem, null);
        ((TextView) v.findViewById(R.id.emailutenteTW)).setText(emailutenti.get(position));
        boolean rw = dirittiutenti.get(position).equals("2");
        ((TextView) v.findViewById(R.id.dirittiTW)).setText(rw ? R.string.letturascrittura : R.string.sololettura);
        return v;
    }

    @Override
    public int getCount() {
        return emailutenti.size();
    }

    @Override
    public Object getItem(int position) {
        return emailutenti.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public boolean containuser(String email) {
        return emailutenti.contains(email);
    }

    public void addUtente(String email, int diritti, String pwdpc) {
        emailutenti.add(email);
        dirittiutenti.add(String.valueOf(diritti));
        pwdpcutenti.add(pwdpc);
    }

    public String UtentitoString() {
        ArrayList<String> sm = new ArrayList<>();
        for (int i = 0; i < emailutenti.size(); i++) {
            sm.add(emailutenti.get(i));
            sm.add(dirittiutenti.get(i));
        }
        return MyUtil.join(sm, ",");
    }

    public String PwdpctoString() {
        ArrayList<String> sm = new ArrayList<>();
        for (int i = 0; i < emailutenti.size(); i++) {
            if (!pwdpcutenti.get(i).isEmpty()) {
                sm.add(emailutenti.get(i));
                sm.add(pwdpcutenti.get(i));
            }
        }
        return MyUtil.join(sm, ",");
    }
}
