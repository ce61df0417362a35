/*
 * Singleton SQLiteOpenHelper that keeps the programme and news tables of a local SQLite database,
 * creating them from a bean list and migrating older schema versions. A full programme arrives as
 * XML, either downloaded as a zip whose first entry is extracted to disk or passed as a string,
 * and is converted to JSON and bulk-inserted into each non-view table in one transaction.
 * Incremental changes go through updateDBProgrammaFromString on a background task, which applies
 * an insert, update or delete for each change record and stores the newest change date in
 * SharedPreferences per event id. Read methods build bean lists from cursors or return distinct
 * session days, optionally filtered by one or two tags.
 */
package com.pellaTia.apptc20.beans;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.google.common.io.ByteStreams;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.datafetch.DataFetchTimer;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.xmltojson.JSONArray;
import com.xmltojson.JSONException;
import com.xmltojson.JSONObject;
import com.xmltojson.XML;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipInputStream;

public class TCDBHelper extends SQLiteOpenHelper {

	/**
	 * Prefix of the SharedPreferences key that holds the last applied change date; the event id is
	 * appended to it, with "0" used for appMULTI.
	 */
	public static final String PREF_DATA_MODIFICA_PROGRAMMA_BASE = "com.pellaTia.apptc20.dProgramma.";
	private boolean dbFilled = false;
	private boolean dbFilling = false;
	private Context context;
	/**
	 * Single shared instance, created lazily by getInstance; the Context of the first caller is
	 * kept for preferences and database access.
	 */
	private static TCDBHelper instance = null;
	private boolean errore = false;

	private TCDBHelper(Context context) {
		super(context, getDBName(), null, getDBVersion());
		this.context = context;
	}

	/**
	 * True when dbFilled is set or Sessioni has at least one row for idEvento; opening the
	 * readable database here may trigger onCreate or onUpgrade.
	 */
	public boolean isProgrammFilled(String idEvento) {
		return dbFilled || !checkIfProgrammaEmpty(getReadableDatabase(), idEvento);
	}

	public boolean isDbFilling() {
		return dbFilling;
	}

	/**
	 * Builds the helper on the first call; later calls return the same instance and ignore their
	 * Context argument.
	 */
	public static TCDBHelper getInstance(Context context) {
		if (instance == null)
			instance = new TCDBHelper(context);
		return instance;
	}

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, so each
	 * new migration step must be added there, keyed on oldVersion.
	 */
	private static int getDBVersion() {
		return 14;
	}

	private static String getDBName() {
		return "tc.db";
	}

	/**
	 * Empties every programme table but skips names starting with "view" (case-insensitive),
	 * because a plain DELETE cannot target a SQLite view; news rows are kept because NewsBean is
	 * not in getBeanProgramma.
	 */
	public void resetProgramma() {
		SQLiteDatabase db = getWritableDatabase();
		for (GenericDbTableBean b : getBeanProgramma()) {
			if (!b.getTableName().toLowerCase().startsWith("view"))
				db.delete(b.getTableName(), null, null);
		}
	}

	private GenericDbTableBean[] getBeanProgramma() {
		// This order drives creation order in onCreate and import order in stringToDB; all four
		// view beans come after every table bean.
		GenericDbTableBean[] toRet = { new SessioniBean(), new TagBean(), new RelazioniBean(),new PersoneBean(), new SaleBean(),
				new CriteriValutazione(),new RelazioniTag(),new RelazioniPersone(),new SessioniTagBean(), new SessioniPersoneBean(), 
				new TipiPersoneBean(),new ViewRelazioniPersoneBean(),new ViewSessioniPersoneBean(),new ViewRelazioniTagBean(),new ViewSessioniTagBean() };
		return toRet;
	}
	
	GenericDbTableBean[] getBeanKinds() {
		// The 15 programme beans followed by NewsBean, 16 entries in all.
		return concatenateTwoArrays(getBeanProgramma(),new GenericDbTableBean[]{new NewsBean()});
	}
	
	private GenericDbTableBean[] concatenateTwoArrays(GenericDbTableBean[] arrayFirst,GenericDbTableBean[] arraySecond) {
		List<GenericDbTableBean> both = new ArrayList<GenericDbTableBean>();
		Collections.addAll(both, arrayFirst);
		Collections.addAll(both, arraySecond);
		return both.toArray(new GenericDbTableBean[both.size()]);
	}

	/**
	 * Runs only for a new database file and executes each bean's CREATE statement in getBeanKinds
	 * order.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		GenericDbTableBean[] list = getBeanKinds();
		for (int i = 0; i < list.length; i++) {
			sqLiteDatabase.execSQL(list[i].getCreateString());
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion,
						  int newVersion) {
		// Migrations are cumulative: a database at version 9 runs all three blocks in order, while
		// one at version 12 runs only the view rebuild.
		if (oldVersion < 10)
			sqLiteDatabase.execSQL(new NewsBean().getCreateString());
		if (oldVersion < 12) {
			TagBean b = new TagBean();
			String colName = "N_ORDINE";
			// The query is a probe: if N_ORDINE is missing, SQLite throws while preparing it, and
			// only then is the column added, so a table that already has the column is left alone.
			try {
				sqLiteDatabase.rawQuery("SELECT " + colName + " from "
						+ b.getTableName() + ";", null);
			} catch (SQLiteException e) {
				sqLiteDatabase.execSQL("ALTER TABLE " + b.getTableName()
						+ " ADD COLUMN  " + colName + " "
						+ b.getColTypeFromName(colName));

			}
		}
		
		if(oldVersion < 14)
		{
			// Views are dropped before they are created again because CREATE VIEW fails when the
			// view already exists.
			sqLiteDatabase.execSQL(new ViewSessioniTagBean().getDropString());
			sqLiteDatabase.execSQL(new ViewRelazioniTagBean().getDropString());
			sqLiteDatabase.execSQL(new ViewSessioniTagBean().getCreateString());
			sqLiteDatabase.execSQL(new ViewRelazioniTagBean().getCreateString());
		}

	}

	/**
	 * Reads the whole stream into memory and decodes it with the platform default charset; on
	 * IOException the error is printed and null is returned, which stringToDB treats as nothing to
	 * import.
	 */
	public String inputStreamToString(InputStream response) {
		String total = null;
		try {
			total = new String(ByteStreams.toByteArray(response));

		} catch (IOException e) {
			e.printStackTrace();
		}

		return total;
	}

	/**
	 * Bulk import of a full programme: the XML root must contain a data element whose children are
	 * named after the tables, and each child holds either one item or several items.
	 */
	public void stringToDB(String result,DataFetchTimer dataFetchTimer) {
		if (result != null) {
			SQLiteDatabase db = getWritableDatabase();
			JSONObject o = null;

			try {
				o = XML.toJSONObject(result);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			JSONObject jsonObj = (JSONObject) o.get("data");
			GenericDbTableBean[] entryList = getBeanKinds();

			// One transaction covers all tables. inTransaction is checked for each table because
			// the reflection error handlers end the transaction early; the remaining tables are
			// then skipped, and earlier inserts roll back because setTransactionSuccessful was
			// never called.
			db.beginTransaction();

			for (GenericDbTableBean b : entryList) {
				if (db.inTransaction()) {
					try {
						if (!b.getTableName().toLowerCase().startsWith("view")) {
							Object list = jsonObj.get(b.getTableName());
							// Only a JSONObject wrapper is imported; any other value under the
							// table name is ignored.
							if (list instanceof JSONObject) {
								JSONObject tab = (JSONObject) list;
								Object ob = tab.get("item");
								// The XML conversion gives a single object when a table has
								// exactly one item element and an array when it has several, so
								// both shapes are handled.
								if (ob instanceof JSONObject) {
									// A fresh bean is created for each row by reflection, so the
									// bean class needs an accessible no-argument constructor.
									@SuppressWarnings("rawtypes")
									GenericDbTableBean bean = b.getClass()
											.newInstance();
									bean.parseJson((JSONObject) ob);
									db.insert(b.getTableName(), null, bean.createContentValues());
								} else {
									JSONArray items = ((JSONArray) ob);
									for (int i = 0; i < items.length(); i++) {
										@SuppressWarnings("rawtypes")
										GenericDbTableBean bean = b.getClass()
												.newInstance();
										bean.parseJson((JSONObject) items.get(i));
										db.insert(b.getTableName(), null, bean.createContentValues());
									}
								}
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					} catch (InstantiationException e) {
						ContainerActivity.handleException(e);
						if (db.inTransaction())
							db.endTransaction();
						errore = true;
					} catch (IllegalAccessException e) {
						ContainerActivity.handleException(e);
						if (db.inTransaction())
							db.endTransaction();
						errore = true;
					} catch (SQLiteAbortException e) {
						ContainerActivity.handleException(e);
						errore = true;
					}
				}

			}

			// The transaction is still open here only if no reflection failure ended it; marking
			// it successful commits every inserted row.
			if (db.inTransaction()) {
				db.setTransactionSuccessful();
				db.endTransaction();

			}
			// The timer is signalled whenever result is non-null, including when the transaction
			// was ended early.
			if(dataFetchTimer != null)
				dataFetchTimer.segnalaSezioneAggiornata(Sezione.TipoSezione.PROGRAMMA_CARTACEO);
		}
	}

	/**
	 * Downloads the zip from the URL XmlUrlCreator builds for PROGRAMMA_CARTACEO_ZIP and extracts
	 * it into a folder under the app files directory, named after the stored event id or appMULTI
	 * when that id is "0"; returns null on IOException.
	 */
	public static byte[] downloadZipProgramma(Context context) {
		ByteArrayOutputStream outStream = null;
		try {
			XmlUrlCreator creator = new XmlUrlCreator(context);
			URL url = new URL(creator.getRemoteUrl("PROGRAMMA_CARTACEO_ZIP"));


			InputStream is = url.openStream();
			SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
			String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
			String dirPath = context.getFilesDir().getAbsolutePath() + File.separator + (idEvento.equals("0") ? "appMULTI" : idEvento);
			return unzipProgramma(is,dirPath);

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (outStream != null) {
					outStream.close();
					outStream = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the first zip entry to dirPath/programma.xml, then reads that file back whole and
	 * returns its bytes; dirPath must already exist, otherwise FileOutputStream fails and null is
	 * returned after handleException.
	 */
	public static byte[] unzipProgramma(InputStream is, String dirPath) {
		FileOutputStream fout = null;
		ZipInputStream zis = null;
		try {

			zis = new ZipInputStream(new BufferedInputStream(is));
			// only the first entry of the archive is extracted, as programma.xml
			zis.getNextEntry();
			byte[] buffer = new byte[1024];
			int count;


			// reading and write

			fout = new FileOutputStream(new File(dirPath, "programma.xml"));
			// read returns -1 at the end of the current entry, so only the bytes of this entry are
			// copied.
			while ((count = zis.read(buffer)) != -1) {
				fout.write(buffer, 0, count);
			}
			zis.closeEntry();
			File file = new File(dirPath,"programma.xml");
			RandomAccessFile ra = new RandomAccessFile(file, "rw");
			// The array is sized from the length of the file just written; a read error is printed
			// and the array is still returned.
			byte[] bytes = new byte[(int) file.length()];
			try
			{
				ra.read(bytes);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			return bytes;
		} catch (IOException e) {
			ContainerActivity.handleException(e);
		} finally {
			if (fout != null)
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (zis != null)
				try {
					zis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return null;
	}

	/**
	 * Updates the row matched by the bean's id condition and returns the number of affected rows,
	 * 0 when none matches; checkIfNull is passed through to the bean's where builders.
	 */
	public int updateBeanInDB(GenericDbTableBean b, boolean checkIfNull) {
		SQLiteDatabase db = getWritableDatabase();
		return db.update(b.getTableName(), b.createContentValues(),
				b.getSelectFromIdWhere(checkIfNull),
				b.getSelectFromIdConditions(checkIfNull));
	}


	/**
	 * Applies a batch of change records in the background; preferences and the stored last-change
	 * date are read on the calling thread before the task starts.
	 */
	public void updateDBProgrammaFromString(final String result,final DataFetchTimer dataFetchTimer) {
		final SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// The key uses the event id as DataFetchTimer and XmlUrlCreator do: "0" for appMULTI.
		final String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "").replace("appMULTI", "0");
		// Fallback used when no date has been stored yet for this event.
		final String dModificaString = prefs.getString(PREF_DATA_MODIFICA_PROGRAMMA_BASE + idEvento, "01/01/2000 00:00:00");

		// One pattern parses both the stored date and the D_MODIFICA of each record; the day comes
		// before the month.
		final SimpleDateFormat parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		AsyncTask<Void,String,String> task = new AsyncTask<Void,String,String>() {
			@Override
			protected String doInBackground(Void... params) {
				SQLiteDatabase db = getReadableDatabase();
				Date dModifica = null;
				try {
					// A stored value that fails to parse leaves dModifica null, so fillSingleBean
					// adopts the date of the first applied record.
					dModifica = parseFormat.parse(dModificaString);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				JSONObject jsonObj = null;
				try {
					jsonObj = (JSONObject) XML.toJSONObject(result).get("data");
				}
				catch(ClassCastException | JSONException e)
				{
					// not XML, no "data", or "data" is not an object: nothing to update
				}


				// If "data" is not an object, or the programme is not imported (emptied by a reset
				// whose import is pending), nothing is written, the date is not saved and the
				// timer is not notified.
				if(jsonObj != null && isProgrammFilled(idEvento)) {
					getBeanKinds();
					// All records of the batch are applied in one transaction, so a failure in any
					// of them rolls back the whole batch.
					db.beginTransaction();
					if (db.inTransaction()) {
						try {

							Object o = jsonObj.get("item");
							ModificheBean bean;

							bean = new ModificheBean();

							// Several change records arrive as an array and a single record as an
							// object, for the same XML conversion reason as in stringToDB.
							if (o instanceof JSONArray) {
								JSONArray items = (JSONArray) o;
								for (int i = 0; i < items.length(); i++) {
									JSONObject obj = (JSONObject) items.get(i);
									bean.parseJson(obj);
									// A reset record stops the loop: records before it are
									// committed and the newest of their dates is saved, while
									// records after it in this batch are not applied.
									if("reset".equals(bean.get_TIPO_MODIFICA()))
									{
										Log.w("AGGIORNA PROGRAMMA","Trovato reset, l'ultima data di modifica era"+dModifica);
										break;
									}
									dModifica = fillSingleBean(db,dModifica,bean,obj,parseFormat);
								}
							} else {
								JSONObject obj = (JSONObject) o;
								bean.parseJson(obj);
								if(!"reset".equals(bean.get_TIPO_MODIFICA()))
									dModifica = fillSingleBean(db,dModifica,bean,obj,parseFormat);
								else 
									Log.w("AGGIORNA PROGRAMMA","Trovato reset, l'ultima data di modifica era"+dModifica);
							}
						} catch (Exception e) {
							e.printStackTrace();
							// The batch is rolled back and the date kept, so it is fetched again.
							if (db.inTransaction())
								db.endTransaction();
							return null;
						}
					}

					if (db.inTransaction()) {
						db.setTransactionSuccessful();
						db.endTransaction();
					}
					// The saved date is the newest D_MODIFICA among the applied records, or the
					// previous value when none of them was newer.
					String nuovaD = parseFormat.format(dModifica);
					Log.i("AGGIORNA PROGRAMMA", "Metto data : " + nuovaD);
					// commit writes synchronously, which does not block the UI because this code
					// runs inside doInBackground.
					prefs.edit().putString(PREF_DATA_MODIFICA_PROGRAMMA_BASE+ idEvento, nuovaD).commit();
					if (dataFetchTimer != null)
						dataFetchTimer.segnalaSezioneAggiornata(Sezione.TipoSezione.PROGRAMMA_CARTACEO);
				}
				return null;
			}
		};
		// execute uses the serial executor by default, so overlapping calls apply their batches
		// one after another in call order.
		task.execute();
	}



	/**
	 * Applies one change record and returns the later of dModifica and the record's D_MODIFICA. An
	 * existing row is deleted for DELETE and updated for any other action, and a missing row is
	 * inserted unless the action is DELETE; a null target bean skips the write, but its date still
	 * counts.
	 */
	private Date fillSingleBean(SQLiteDatabase db, Date dModifica,
                                ModificheBean bean, JSONObject obj, SimpleDateFormat parseFormat)
			throws ParseException {
		Log.i("AGGIORANMENT", "fill single bean" + bean.get_TIPO_TABELLA()+bean.get_CHIAVE_PRIMARIA());
		GenericDbTableBean b = bean.getModifiedBean(context);
		// The action is upper-cased before comparison, so "delete" and "DELETE" are handled alike.
		String azione = bean.get_TIPO_MODIFICA().toUpperCase();
		Log.i("AGGIORNAMENTO","azione "+azione);
		int n;
		if (b != null) {
			Log.i("AGGIORNAMENTO","b is not null");
			if (checkIfDataExists(b, db)) {
				Log.i("AGGIORNAMENTO","data exists");
				if ("DELETE".equals(azione)) {
					Log.i("AGGIORNAMENTO","delete");
					n = db.delete(b.getTableName(),
							b.getSelectFromIdWhere(true),
							b.getSelectFromIdConditions(true));
					Log.i("AGGIORNAMENTO","n "+n);
				} else {
					Log.i("AGGIORNAMENTO","update");
					n = db.update(b.getTableName(), b.createContentValues(),
							b.getSelectFromIdWhere(true),
							b.getSelectFromIdConditions(true));
					Log.i("AGGIORNAMENTO","n "+n);
				}
			} else {
				if (!"DELETE".equals(azione)) {
					Log.i("AGGIORNAMENTO","insert");
					long id = db.insert(b.getTableName(), null,
							b.createContentValues());
					// insert returns -1 on failure. The transaction is ended here without being
					// marked successful, so the batch rolls back, and the thrown exception reaches
					// the catch in doInBackground, which then finds no open transaction.
					if (id == -1) {
						db.endTransaction();
						throw new android.database.sqlite.SQLiteAbortException(
								"Problema nell'insert in " + b.getTableName());
					}
				}
			}
		}
		String d_modifica = bean.get_D_MODIFICA();
		Date nuovaData = parseFormat.parse(d_modifica);
		// Keeps the maximum: with a stored 10:00 and a record at 09:30 the stored value stays,
		// while a record at 11:00 replaces it.
		if (dModifica == null || dModifica.before(nuovaData)) {
			dModifica = nuovaData;
			Log.i("AGGIORANMENT", "d_MODIFICA: " + dModifica);
		}
		return dModifica;
	}

	/**
	 * Counts rows matching the bean's id condition with null checks enabled; any count above zero
	 * means the row exists.
	 */
	private boolean checkIfDataExists(GenericDbTableBean bean, SQLiteDatabase db) {
		Log.i("AGGIORNAMENTO","table: "+bean.getTableName()+" where: "+bean.getSelectFromIdWhere(true)+" conditions: "+Arrays.toString(bean.getSelectFromIdConditions(true)));
		long num = DatabaseUtils.queryNumEntries(db, bean.getTableName(),
				bean.getSelectFromIdWhere(true),
				bean.getSelectFromIdConditions(true));
		Log.i("AGGIORNAMENTO", "num= "+num);
		return num > 0;
	}

	private boolean checkIfProgrammaEmpty(SQLiteDatabase db, String idEvento) {
		// True when Sessioni has no row for idEvento.
		return DatabaseUtils.queryNumEntries(db, "Sessioni", "ID_EVENTO = ? ", new String[] {idEvento}) <= 0;
	}

	/**
	 * Returns true when no row matches the bean's where clause, that is, when the table does not
	 * yet hold this data.
	 */
	public boolean checkifTableAlreadyHas(GenericDbTableBean b) {
		SQLiteDatabase db = getReadableDatabase();
		return DatabaseUtils.queryNumEntries(db, b.getTableName(),
				b.getWhereClause(), b.getWhereValues()) == 0;

	}

	/**
	 * Queries the bean's table with its own columns, where clause and order, and maps each row to
	 * a new instance of the bean's class.
	 */
	public ArrayList<BeanInterface> getDatas(GenericDbTableBean bean) {
		SQLiteDatabase db = getReadableDatabase();
		ArrayList<String> lista = bean.getTableColumnsNames();
		String[] columns = new String[lista.size()];
		for (int i = 0; i < columns.length; i++)
			columns[i] = lista.get(i);

		Cursor cursor = db.query(bean.getTableName(), columns,
				bean.getWhereClause(), bean.getWhereValues(), null, null,
				bean.getOrderBy());
		return listFromCursor(bean, cursor);
	}

	/**
	 * The cursor is closed in every case; if instantiation fails, the rows already mapped are
	 * returned.
	 */
	private ArrayList<BeanInterface> listFromCursor(BeanInterface bean,
			Cursor cursor) {
		ArrayList<BeanInterface> list = new ArrayList<BeanInterface>();
		try {
			while (cursor.moveToNext()) {
				BeanInterface newBean;
				newBean = bean.getClass().newInstance();
				newBean.fillFromCursor(cursor);
				list.add(newBean);
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} finally
		{
			cursor.close();
		}
		return list;
	}

	/**
	 * The raw query takes no arguments, so any values must already be in the query text; rows are
	 * mapped into new instances of returnClassBean's class.
	 */
	public ArrayList<BeanInterface> getDatasFromQuery(
			BeanInterface returnClassBean, String query) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		return listFromCursor(returnClassBean, cursor);
	}

	public ArrayList<String> getGiorni() {
		SessioniBean bean = new SessioniBean();
		String[] colonne = new String[] { "D_SESSIONE" };
		SQLiteDatabase db = getReadableDatabase();
		// Grouping and ordering by D_SESSIONE returns each day once, in ascending text order,
		// across all events.
		Cursor cursor = db.query(bean.getTableName(), colonne, null, null,
				"D_SESSIONE", null, "D_SESSIONE");
		ArrayList<String> giorni = new ArrayList<String>();
		try
		{
			while (cursor.moveToNext()) {
				giorni.add(cursor.getString(cursor
						.getColumnIndex("D_SESSIONE")));
			}
		}
		finally
		{
			cursor.close();
		}

		return giorni;
	}
	/**
	 * Returns the same distinct days, limited to the stored event and to tagged sessions: no tags
	 * uses all sessions, one non-empty tag or two equal tags use getTagQuery, and two different
	 * tags need sessions that carry both.
	 */
	public ArrayList<String> getGiorni(String tag1, String tag2) {
		String query;
		String[] args;
		SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20",
				Context.MODE_PRIVATE);
		String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		if (tag1 == null || "".equals(tag1)) {
			if (tag2 == null || "".equals(tag2)) {
				query = "SELECT * FROM " + new SessioniBean().getTableName()
						+ " where ID_EVENTO = ? group by D_SESSIONE order by D_SESSIONE";
				args = new String[] { idEvento };
			} else {
				query = getTagQuery();
				args = new String[] { tag2, idEvento };
			}
		} else {
			// qui mettere la query per presentare le sessioni con tag
			if (tag2 == null || "".equals(tag2)) {
				query = getTagQuery();
				args = new String[] { tag1, idEvento };
			} else {
				if (tag1.equals(tag2)) {
					query = getTagQuery();
					args = new String[] { tag2, idEvento };
				} else {
					// having count(*) = 2 keeps sessions that matched both tag ids; for tags A and
					// B, a session tagged only A counts 1 and is dropped.
					String subquery = "SELECT V_ID_SESSIONE"
							+ " FROM " + new SessioniTagBean().getTableName()
							+ " WHERE ID_TAG in (? , ?)  and ID_EVENTO = ? group by "
							+ "V_ID_SESSIONE, ID_EVENTO having count(*) = 2";
					query = "SELECT * FROM " + new SessioniBean().getTableName()
							+ " where ID_SESSIONE in ("
							+ subquery + ") and ID_EVENTO = ? group by D_SESSIONE order by d_sessione";
					// idEvento is passed twice because the subquery and the outer query each
					// filter on it.
					args = new String[] { tag1, tag2, idEvento, idEvento };
				}
			}
		}
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, args);
		ArrayList<String> giorni = new ArrayList<String>();
		try
		{
			while (cursor.moveToNext()) {
				giorni.add(cursor.getString(cursor
						.getColumnIndex("D_SESSIONE")));
			}
		}
		finally
		{
			cursor.close();
		}


		return giorni;
	}
	
	// parameters: the tag id, then the event id
	private String getTagQuery()
	{
		String query;
		// Selects the sessions linked to the tag in SessioniTag and groups them by day, so each
		// day appears once.
		String subquery = "SELECT V_ID_SESSIONE"
				+ " FROM " + new SessioniTagBean().getTableName()
				+ " where ID_TAG=?";
		query = "SELECT * FROM " + new SessioniBean().getTableName()
				+ " where ID_SESSIONE in ("
				+ subquery + ") and ID_EVENTO = ? group by D_SESSIONE order by d_sessione";
		return query;

	}
}
