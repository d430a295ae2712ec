/*
 * Holds one client record and validates it on the way in, keeping the outcome in a msgstato value
 * read through getState. The constructor and clear put every field into an unset state, and
 * setDaticliente replaces them only when the input passes its checks.
 */
package com.calrorel.imyorder.util;

public class daticliente {

    public static final int MINCHAR_USER = 5;
    public static final int MAXCHAR_USER = 100;
    public static final int MINCHAR_PWDPC = 7;
    public static final int MAXCHAR_PWDPC = 20;
    public static final int EXT_MAX_UTENTI = 5;
    public static final int STATO_DISABLED = 0;
    public static final int STATO_ONLY_READ = 1;
    public static final int STATO_READ_WRITE = 2;
    public static final int MAX_VALUE_STATO = STATO_READ_WRITE;

    public enum msgstato {
        NO_ERROR,
        WARN_LOCKED_ONLY_READ,
        WARN_STATO_DISABLED,
        WARN_STATO_ONLY_READ,
        ERR_ACCOUNT,
        ERR_ILLEGAL_DATA,
        ERR_WEB_MIN_NLINEE,
        ERR_INVALID_ID,
        ERR_INVALID_USER,
        ERR_INVALID_NOME,
        ERR_INVALID_LASTDATA,
        ERR_INVALID_LASTMODIFY,
        ERR_INVALID_DATA_LOCK,
        ERR_INVALID_UTENTELOCK,
        ERR_INVALID_STATO,
        ERR_INVALID_QT,
        ERR_INVALID_CODICE,
        ERR_INVALDI_DESCRIZIONE,
        ERR_INVALID_DATA,
        ERR_INVALID_RICHIEDENTE,
        ERR_INVALID_NOTE;
    }

    private msgstato state=msgstato.NO_ERROR;
    public daticliente(){
        clear();
    }
    /**
     * Checks, in order, an id of at least 4 characters, a user of 10 to 99 characters and a
     * non-negative lastl; the first failure sets its error and returns false with the fields
     * untouched, so a 9-character user gives ERR_INVALID_USER. On success all fields are stored
     * and true is returned, even when stato is STATO_DISABLED, where state becomes a warning
     * instead of NO_ERROR.
     */
    public boolean setDaticliente(String idl,String userl,long lastl,String ditte,String utenti,int stato,String licenze){
        boolean opChiudi=false;
        if (idl.length()<4)
            state=msgstato.ERR_INVALID_ID;
        else if ((userl.length()<10)||(userl.length()>=MAXCHAR_USER))
            state=msgstato.ERR_INVALID_USER;
        else if (lastl<0)
            state=msgstato.ERR_INVALID_LASTDATA;
        else {
            this.id=idl;
            this.user=userl;
            this.lastdata =lastl;
            this.ditte=ditte;
            this.utenti=utenti;
            this.stato=stato;
            this.licenze=licenze;
            state=msgstato.NO_ERROR;
            opChiudi = true;
            if (stato == STATO_DISABLED)
                state = msgstato.WARN_STATO_DISABLED;
        }
        return opChiudi;
    }

    /**
     * -1 marks lastdata and stato as unset; a lastl of -1 would itself be rejected by
     * setDaticliente.
     */
    public void clear() {
        this.id="";
        this.user="";
        this.lastdata =-1;
        this.ditte="";
        this.utenti="";
        this.stato=-1;
        this.licenze="";
        state=msgstato.NO_ERROR;
    }


    public String id;
    public String user;
    public long lastdata;
    public String ditte;
    public String utenti;
    public int stato;        //0 disabilitato,1 solo lettura,2 lettura scrittura
    public String licenze;


    public msgstato getState(){
        return state;
    }


}
