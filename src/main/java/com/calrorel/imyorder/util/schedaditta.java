package com.calrorel.imyorder.util;

import android.content.Context;

import com.calrorel.imyorder.R;
import com.calrorel.imyorder.ordini;

import java.util.ArrayList;

/**
 * A company card of the cloud, read from the lines the server sends between <COSCHEDADITTA> and
 * </COSCHEDADITTA>, one field a line: nome, lastmodify, datalock (0 = free), utentelock (email of
 * the lock holder), stato, note and dati. Note and dati travel escaped (MyUtil.convertSCout), so
 * neither holds a raw newline or comma; dati holds the rows in the format of ordini.
 */
public class schedaditta extends ordini {

    private static final int NLINEE = 7;
    private daticliente.msgstato state = daticliente.msgstato.NO_ERROR;
    private long datalock = 0;
    private String utentelock = "";

    /**
     * The lines are checked in order, and the first bad one sets the state and leaves the card
     * empty.
     */
    public schedaditta(ArrayList<String> lines, Context context) {
        if (lines.size() < NLINEE) {
            state = daticliente.msgstato.ERR_WEB_MIN_NLINEE;
            return;
        }
        String nome = lines.get(0).trim();
        long lastmodify = toLong(lines.get(1));
        long lock = toLong(lines.get(2));
        String utente = lines.get(3).trim();
        long stato = toLong(lines.get(4));
        String note = lines.get(5);
        String dati = lines.get(6).trim();

        if (nome.length() < 2 || nome.length() >= 20)
            state = daticliente.msgstato.ERR_INVALID_NOME;
        else if (lastmodify < 0)
            state = daticliente.msgstato.ERR_INVALID_LASTMODIFY;
        else if (lock < 0)
            state = daticliente.msgstato.ERR_INVALID_DATA_LOCK;
        else if (lock > 0 && !utente.contains("@"))
            state = daticliente.msgstato.ERR_INVALID_UTENTELOCK;
        else if (stato < 0 || stato >= context.getResources().getStringArray(R.array.stati_array).length)
            state = daticliente.msgstato.ERR_INVALID_STATO;
        else if (note.contains(","))
            state = daticliente.msgstato.ERR_INVALID_NOTE;
        else if (!dati.isEmpty() && !dati.startsWith("^A^,"))
            state = daticliente.msgstato.ERR_ILLEGAL_DATA;
        else {
            setNome(nome);
            setLastModify(lastmodify);
            datalock = lock;
            utentelock = utente;
            setStato((int) stato);
            setNote(note);
            setDati(dati);
            parseDati();
        }
    }

    private static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public daticliente.msgstato getState() {
        return state;
    }

    public long getDatalock() {
        return datalock;
    }

    public String getUtentelock() {
        return utentelock;
    }
}
