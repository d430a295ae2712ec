/*
 * In-memory model of one order, holding the same fields as the ordini table columns: id,
 * lastmodify, nome, dati, note and stato. dati is a serialized string of item lines. parseDati
 * splits it into rowdati and selects the first line. A cursor, currow, then moves through the
 * lines, and parseRowDati decodes the current one into five fields: quantity, code, description,
 * date and requester. Call parseDati after setDati and before navigating, because setRow and
 * nextRow do nothing while currow is -1.
 */
package com.calrorel.imyorder;

import com.calrorel.imyorder.util.MyUtil;

import java.util.ArrayList;

public class ordini {

    private static final String CHDND = "”";
    private static final String CHND = "\n";
    private static final String AVV = "<AVV>";

    /**
     * -1 until an id is assigned with setId.
     */
    long id = -1;
    private long lastmodify = 0;
    int stato = 0;

    private String nome = "";
    private String dati = "";
    private String note = "";
    /**
     * -1 means dati has not been parsed yet, or has been reset.
     */
    private int currow = -1;
    /**
     * The initial 12 slots are replaced by five empty strings on every parse or reset.
     */
    private String[] rowdata = new String[12];
    private ArrayList<String> rowdati = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getLastModify() {
        return lastmodify;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getDati() {
        return dati;
    }

    public void setDati(String dati) {
        this.dati = dati;
    }

    public void setLastModify(long lastmodify) {
        this.lastmodify = lastmodify;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getStato() {
        return stato;
    }

    public String getNome() {
        return nome;
    }

    public void setStato(int stato) {
        this.stato = stato;
    }

    public int getsizeDati() {
        return rowdati.size();
    }

    public boolean parseDati() {

        String temp;
        currow = -1;
        rowdati.clear();
        rowdata = new String[]{"", "", "", "", ""};
        if (dati.isEmpty()) return false;

        int len = dati.length() - 1;
        int t1 = 0;
        int t2 = 0;
        int i = 0;

        while ((i++ < 100) && (t1 < len)) {
            // The search starts four characters past t1, which skips the marker that begins the
            // current line. For example, "q,1,c^A^,q,2,d" yields "q,1,c" and then "^A^,q,2,d".
            t2 = dati.indexOf("^A^,", t1 + 4);
            if (t2 < 0) t2 = len + 1;
            // String.split drops trailing empty strings, so appending "a" keeps a last field that
            // is empty after its comma.
            temp = dati.substring(t1, t2).concat("a"); // aggiunge un campo vuoto in in codpro
            rowdati.add(temp);
            t1 = t2;
            if (t2 < 0) break;
        }

        // currow must be set first, because setRow refuses to move while currow is negative.
        currow = 0;
        setRow(0);
        return true;
    }


    /**
     * Fields sit at odd indices 1, 3, 5, 7 and 9, escaped as parse_str_row wrote them and decoded
     * here. A row with fewer than 10 pieces leaves all five fields empty and currow unchanged.
     */
    private boolean parseRowDati(int pos) {
        boolean res = false;

        // The fields are cleared before the length check, so a line that is too short leaves all
        // five getters returning "".
        rowdata = new String[]{"", "", "", "", ""};
        if ((rowdati.size() > 0) && (pos < rowdati.size())) {
            String[] ra = rowdati.get(pos).split(",");
            if (ra.length >= 10) {
                rowdata[0] = MyUtil.convertSPin(ra[1]); //quantita
                rowdata[1] = MyUtil.convertSPin(ra[3]); //codice
                rowdata[2] = MyUtil.convertSPin(ra[5]); //descrizione
                rowdata[3] = MyUtil.convertSPin(ra[7]); //data
                rowdata[4] = MyUtil.convertSPin(ra[9]); //richiedente
                currow = pos;
                res = true;
            }
        }

        return res;
    }

    /**
     * Unlike parseDati, this also empties dati itself, so parsing again yields nothing until
     * setDati is called.
     */
    public void resetDati() {
        dati = "";
        currow = -1;
        rowdati.clear();
        rowdata = new String[]{"", "", "", "", ""};
    }

    public int getRowDataCounter() {
        return currow;
    }

    public String[] getRow() {
        return rowdata;
    }

    public boolean lastRow() {
        // Moves to the previous line. It returns false on the first line; for example, from currow
        // 0 the check 0 - 1 >= 0 fails.
        return ((currow - 1) >= 0) && parseRowDati(currow - 1);
    }

    public boolean nextRow() {
        // Moves to the next line. It returns false on the last line or before any parse.
        return ((currow + 1) < rowdati.size()) && (currow >= 0) && parseRowDati(currow + 1);
    }

    public boolean setRow(int pos) {
        // Jumps to line pos, but only after parseDati has set currow.
        return (currow >= 0) && (pos < rowdati.size()) && parseRowDati(pos);
    }

    public String getRowQt() {
        // The row getters read the line decoded most recently, and return "" after a reset or a
        // failed decode.
        return rowdata[0];
    }

    public String getRowCodice() {
        return rowdata[1];
    }

    public String getRowDescrizione() {
        return rowdata[2];
    }

    public String getRowData() {
        return rowdata[3];
    }

    public String getRowRichiedente() {
        return rowdata[4];
    }
}
