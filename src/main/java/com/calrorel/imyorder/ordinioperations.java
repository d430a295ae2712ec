/*
 * Keeps one current order, read from the SQLite table "ordini", in memory and writes its edits
 * back to that table. Callers must call open() before any query and close() afterwards. getDitta
 * loads a row by name into the shared ord field. The delegating getters, setters and row methods
 * then act on that object, and saveDati, renameDitta and deleteDitta use its id. getNomiDitte and
 * search return lists of names capped at 100, and parse_str_row builds the marked text for one
 * line of the dati field.
 */
package com.calrorel.imyorder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.calrorel.imyorder.util.MyUtil;

import java.util.ArrayList;

public class ordinioperations {

	/**
	 * Null until open() runs, and every query method dereferences it.
	 */
	private SQLiteDatabase database;
	private OrdiniDataBaseWrapper dbHelper;
	/**
	 * parseCrs reads columns by index 0 to 5, so this order must match it.
	 */
	private String[] ORDER_TABLE_COLUMNS = { "id", "lastmodify", "nome", "dati", "note", "stato" };

	/**
	 * Replaced by each getDitta call; the update and delete methods identify their row by this
	 * object's id.
	 */
	private ordini ord = new ordini();

	public ordinioperations(Context context) {
		dbHelper = new OrdiniDataBaseWrapper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public int getStato() {
		return ord.getStato();
	}

	public void setStato(int mstato) {
		ord.setStato(mstato);
	}

	public void setDati(String mdati) {
		ord.setDati(mdati);
	}

	public void resetDati() {
		ord.resetDati();
	}

	public boolean saveDati() {

		long mres = 0;

		// costruisce il modello da salvare finalmente l`item dopo essere stato editato.
		ContentValues values = new ContentValues();
		// The time is divided by 1000 here and in addDitta, so both writes store the same unit.
		values.put("lastmodify", Long.valueOf(MyUtil.getTime() / 1000));
		values.put("nome", ord.getNome());
		values.put("dati", ord.getDati());
		values.put("note", ord.getNote());
		values.put("stato", ord.getStato());

		// If no row has the current id, update returns 0 and the method returns false.
		mres = database.update("ordini", values, "id = ?", new String[] { String.valueOf(getId()) });
		return (mres > 0);
	}

	public boolean renameDitta(String newname) {

		long mres = 0;

		// aggiorna solo il nome della ditta corrente
		ContentValues values = new ContentValues();
		values.put("nome", newname);

		mres = database.update("ordini", values, "id = ?", new String[] { String.valueOf(getId()) });
		// The in-memory name changes only after a row was updated, so a failed rename leaves ord
		// as it was.
		if (mres > 0)
			ord.setNome(newname);
		return (mres > 0);
	}

	public ArrayList<String> getNomiDitte(int filtri) {
		ArrayList<String> sm = new ArrayList<>();
		String[] columns = new String[] { "nome" };
		String orderBy = "nome";
		String whereClause = "";

		// filtro sul campo stato
		switch (filtri) {
		case 0:
			whereClause = null;
			break;
		case 1:
			whereClause = "stato>0 AND stato<4";
			break;
		case 2:
			whereClause = "stato>1 AND stato<4";
			break;
		case 3:
			whereClause = "stato=3";
			break;
		case 4:
			whereClause = "stato=6";
			break;
		}

		int limit = 100;
		Cursor crs;
		try {
			crs = database.query("ordini", columns, whereClause, null, null, null, orderBy, String.valueOf(limit));
		} catch (Exception e) {
			// If the filtered query throws, the same names are listed with no filter instead.
			crs = database.query("ordini", columns, null, null, null, null, orderBy, String.valueOf(limit));
		}
		crs.moveToFirst();
		// The countdown repeats the SQL limit, so at most 100 names are added.
		while (!crs.isAfterLast() && (limit-- > 0)) {
			sm.add(crs.getString(0));
			crs.moveToNext();
		}
		crs.close();
		return sm;
	}
	
	public ArrayList<String> search(String searchstring) {
		ArrayList<String> sm = new ArrayList<>();
		String[] columns = new String[] { "nome" };
		String orderBy = "nome";
		String whereClause = "dati LIKE ?";
		// The search text goes through the same MyUtil.convertSCout that parse_str_row applies to
		// each field.
		String[] whereArgs = { "%" + MyUtil.convertSCout(searchstring) + "%" };

		int limit = 100;
		Cursor crs;
		try {
			crs = database.query("ordini", columns, whereClause, whereArgs, null, null, orderBy, String.valueOf(limit));
		} catch (Exception e) {
			crs = database.query("ordini", columns, null, null, null, null, orderBy, String.valueOf(limit));
		}
		crs.moveToFirst();
		while (!crs.isAfterLast() && (limit-- > 0)) {
			sm.add(crs.getString(0));
			crs.moveToNext();
		}
		crs.close();
		return sm;
	}


	public String getNote() {
		return ord.getNote();
	}

	public void setNote(String note) {
		ord.setNote(note);
	}

	public ordini getDitta(String nomeditta) {
		Cursor crs;
		String whereClause = "nome = ?";
		String[] whereArgs = { nomeditta };
		try {
			// Only the first row with this name is read.
			crs = database.query("ordini", ORDER_TABLE_COLUMNS, whereClause, whereArgs, null, null, null, "1");
		} catch (Exception e) {
			crs = database.query("ordini", ORDER_TABLE_COLUMNS, null, null, null, null, null, "1");
		}
		// a name with no row gives an empty order with no id
		ord = crs.moveToFirst() ? parseCrs(crs) : new ordini();
		ord.parseDati();

		crs.close();
		return ord;
	}

	public Cursor addDitta(String nomeditta) {

		ContentValues values = new ContentValues();

		// Names are stored upper-cased, while getDitta compares "nome = ?" exactly, so a lookup
		// must pass the upper-cased name.
		values.put("nome", nomeditta.toUpperCase());
		values.put("lastmodify", Long.valueOf(MyUtil.getTime() / 1000));
		values.put("dati", "");
		values.put("note", "");
		// A new order starts at stato 0, which filter 0 lists and filters 1 to 4 leave out.
		values.put("stato", 0);

		long dittaId = database.insert("ordini", null, values);
		Cursor cursor = database.query("ordini", ORDER_TABLE_COLUMNS, "id = " + dittaId, null, null, null, null);
		cursor.moveToFirst();
		cursor.close();

		return cursor;
	}

	public boolean deleteDitta() {
		// Only the database row is removed; ord still holds the deleted order afterwards.
		return (database.delete("ordini", "id = " + ord.getId(), null) > 0);
	}

	public boolean setRow(int num) {
		return ord.setRow(num);
	}

	public boolean nextRow() {
		return ord.nextRow();
	}

	public String getRowQt() {
		return ord.getRowQt();
	}

	public String getRowCodice() {
		return ord.getRowCodice();
	}

	public String getRowDescrizione() {
		return ord.getRowDescrizione();
	}

	public String getRowData() {
		return ord.getRowData();
	}

	public long getId() {
		return ord.getId();
	}

	public int getsizeDati() {
		return ord.getsizeDati();
	}

	public String getRowRichiedente() {
		return ord.getRowRichiedente();
	}

	public static String parse_str_row(String mqt, String codice, String descrizione, String data, String richiedente) {
		/*
		 * campi marcati ^A^..^E^, separati da virgola
		 */
		String sm;

		// Each converted value follows its marker, and a comma ends every token, so one row is
		// always ten comma-terminated tokens, from ^A^ to the value after ^E^.
		sm = String.format("^A^,%s,^B^,%s,^C^,%s,^D^,%s,^E^,%s,", MyUtil.convertSCout(mqt), MyUtil.convertSCout(codice), MyUtil.convertSCout(descrizione),
				MyUtil.convertSCout(data), MyUtil.convertSCout(richiedente));
		return sm;
	}

	public ordini parseCrs(Cursor mcrs) {
		ordini sm = new ordini();
		sm.setId(mcrs.getInt(0));
		sm.setLastModify(mcrs.getLong(1));
		sm.setNome(mcrs.getString(2));
		sm.setDati(mcrs.getString(3));
		sm.setNote(mcrs.getString(4));
		sm.setStato(mcrs.getInt(5));
		return sm;
	}

}
