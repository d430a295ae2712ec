/*
 * Keeps a user's sign-in name, email and id both in fields and in the preferences store behind
 * MyUtil, under three fixed keys. The constructor loads stored values through refreshLogin,
 * setData validates and saves new ones, and signout resets them to "-". Email and id pass the same
 * ordered checks everywhere, and the first failure becomes the code read through getErr.
 */
package com.calrorel.imyorder.util;

import android.content.Context;

public class lgUtil {

    /**
     * Static, so every new lgUtil replaces the MyUtil, and with it the Context, used by all
     * instances.
     */
    private static MyUtil myUtil;
    private String nome;
    private String email;
    private String id;
    private error_code errorcode;
    private final static String NOME_LGUTIL="nome_lgutil";
    private final static String EMAIL_LGUTIL="email_lgutil";
    private final static String ID_LGUTIL="id_lgutil";
    public lgUtil(Context contdata){
        myUtil = new MyUtil(contdata);
        errorcode=error_code.NO_ERROR;
        this.nome="";
        this.email="";
        this.id ="";
        refreshLogin();
    }


    /**
     * Writes "-", the same value loadPrefs returns for a missing key, so later checks treat the
     * user as not signed in.
     */
    public boolean signout(){
        myUtil.setPrefs(EMAIL_LGUTIL, "-");
        myUtil.setPrefs(NOME_LGUTIL, "-");
        myUtil.setPrefs(ID_LGUTIL, "-");
        this.email = "";
        this.nome = "";
        this.id = "";
        errorcode=error_code.NO_ERROR;
        return true;
    }

    /**
     * Fields are cleared first and filled only when the stored email is set, contains "@" and has
     * at least 10 characters, and the stored id is set and has at least 5; the name is not
     * checked. A 6-character email containing "@" leaves the fields empty with EMAIL_TOO_SHORT.
     */
    public void refreshLogin(){
        errorcode=error_code.NO_ERROR;
        this.id = "";
        email= "";
        nome = "";
        String em = myUtil.loadPrefs(EMAIL_LGUTIL).trim();
        String no = myUtil.loadPrefs(NOME_LGUTIL).trim();
        String id = myUtil.loadPrefs(ID_LGUTIL).trim();
        if (em.equals("")||(em.equals("-"))) {
            errorcode=error_code.NOT_SIGNIN_GOOGLE_ACC;
        }
        else if (!em.contains("@")){
            errorcode=error_code.EMAIL_FORMAT_ERROR;
        }
        else if (em.length()<10){
            errorcode=error_code.EMAIL_TOO_SHORT;
        }
        else if (id.equals("")||(id.equals("-"))) {
            errorcode=error_code.INVALID_ID;
        }
        else if (id.length()<5){
            errorcode=error_code.INVALID_ID_TOO_SHORT;
        }
        else {
            this.nome=no;
            this.email=em;
            this.id=id;
        }
    }

    /**
     * Compares the fields with the stored values, so a signout or setData made through another
     * instance after this one loaded them makes this return false with NOT_SIGNIN_GOOGLE_ACC.
     */
    public boolean isLogin(){
        String em = this.email;
        String idl = this.id;
        if (em.equals("")||(em.equals("-"))||(!getEmail().equals(em))
            ||(!getID().equals(idl))) {
            errorcode=error_code.NOT_SIGNIN_GOOGLE_ACC;
        }
        else if (!em.contains("@")){
            errorcode=error_code.EMAIL_FORMAT_ERROR;
        }
        else if (em.length()<10){
            errorcode=error_code.EMAIL_TOO_SHORT;
        }
        else if (idl.equals("")||(idl.equals("-"))) {
            errorcode=error_code.INVALID_ID;
        }
        else if (idl.length()<5){
            errorcode=error_code.INVALID_ID_TOO_SHORT;
        }
        else {
            errorcode=error_code.NO_ERROR;
            return true;
        }
        return false;
    }
    public String getNome(){ return myUtil.loadPrefs(NOME_LGUTIL);}
    public String getEmail(){ return myUtil.loadPrefs(EMAIL_LGUTIL);}
    public String getID(){ return myUtil.loadPrefs(ID_LGUTIL);}

    public enum error_code {
        NO_ERROR,NOT_SIGNIN_GOOGLE_ACC,INVALID_ID,EMAIL_FORMAT_ERROR,INVALID_ID_TOO_SHORT,EMAIL_TOO_SHORT;
    }

    public error_code getErr(){
        return errorcode;
    }
    /**
     * The number is the constant's position in error_code, so NO_ERROR is 0 and reordering the
     * enum changes every value.
     */
    public int getErrValue(){
        return getErr().ordinal();
    }

    /**
     * Null values count as empty and all three are trimmed; an empty name is stored as "-".
     * Nothing is stored unless every check passes, so an id of "abcd" only sets
     * INVALID_ID_TOO_SHORT; on success each value goes to both its field and the preferences.
     */
    public boolean setData(String nome, String email, String id){
        if (nome==null) nome="";
        if (email==null) email="";
        if (id==null) id="";
        nome=nome.trim();
        email=email.trim();
        id=id.trim();
        if (nome.isEmpty()) {
            nome="-";
        }
        if (email.isEmpty()||(email.equals("-"))) {
            errorcode=error_code.EMAIL_FORMAT_ERROR;
        }
        else if (!email.contains("@")){
            errorcode=error_code.EMAIL_FORMAT_ERROR;
        }
        else if (email.length()<10){
            errorcode=error_code.EMAIL_TOO_SHORT;
        }
        else if (id.isEmpty()||(id.equals("-"))) {
            errorcode=error_code.INVALID_ID;
        }
        else if (id.length()<5){
            errorcode=error_code.INVALID_ID_TOO_SHORT;
        }
        else {
            this.nome = nome;
            myUtil.setPrefs(NOME_LGUTIL, nome);
            this.email = email;
            myUtil.setPrefs(EMAIL_LGUTIL, email);
            this.id = id;
            myUtil.setPrefs(ID_LGUTIL, id);
            errorcode=error_code.NO_ERROR;
            return true;
        }
        return false;
    }
}
