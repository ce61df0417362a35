/*
 * Turns a cursor position into suggestion text by treating five bean lists as one sequence laid
 * end to end: sessioni, relazioni, persone, tags, then sale. The constructor records the list
 * sizes and loads the colours. getTextItem uses those sizes to choose the list and the offset
 * within it. bindView puts the resulting plain text into a row that newView has already coloured.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.PersoneBean;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SaleBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.TagBean;
import com.pellaTia.apptc20.commons.R;

import java.util.ArrayList;

public class SuggestionAdapter extends CursorAdapter {

	private TextView text;
    Context context;
    private ArrayList<BeanInterface> items[];
	private ArrayList<BeanInterface> persone;
	private ArrayList<BeanInterface> sessioni;
	private ArrayList<BeanInterface> relazioni;
	private ArrayList<BeanInterface> tags;
	private ArrayList<BeanInterface> sale;
	int sizeSessioni;
	int sizeRelazioni;
	int sizePersone;
	int sizeTags;
	int sizeSale;
	private SharedPreferences prefs;
	private String idEvento;
	private int coloreSfondo;
	private int coloreTesti;

    public SuggestionAdapter(Context context, Cursor c, ArrayList<BeanInterface> items[]) {
        super(context, c, false);
        this.context = context;
        this.items = items;
        // The slots are read as 0 sessioni, 1 relazioni, 2 sale, 3 persone and 4 tags, so the
        // array needs at least five entries. A null slot becomes an empty list, which gives it a
        // size of 0.
        persone = items[3]!=null?items[3]:new ArrayList<BeanInterface>();
        sessioni = items[0]!=null?items[0]:new ArrayList<BeanInterface>();
        relazioni = items[1]!=null?items[1]:new ArrayList<BeanInterface>();
        tags = items[4]!=null?items[4]:new ArrayList<BeanInterface>();
        sale = items[2]!=null?items[2]:new ArrayList<BeanInterface>();
        // The sizes are captured once here, so getTextItem's offsets follow the list lengths as
        // they were at construction.
        sizeSessioni = sessioni.size()!=0?sessioni.size():0; 
    	sizeRelazioni = relazioni.size()!=0?relazioni.size():0; 
    	sizePersone = persone.size()!=0?persone.size():0; 
    	sizeTags = tags.size()!=0?tags.size():0; 
    	sizeSale = sale.size()!=0?sale.size():0; 


    	prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
    	// When no event is stored, the default is the empty string, and the colour keys below then
    	// get no suffix.
    	idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");

    	// aggiungo lo 0 per per la vista multi congresso
    	if ("appMULTI".equals(idEvento)) {
    		idEvento = "0";
    	}

    	// Each colour is looked up by the event key first, then by the appMULTI key, and finally
    	// falls back to the platform's light background for sfondo and dark background for testi.
    	coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", context.getResources().getColor( android.R.color.background_light)));
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", context.getResources().getColor( android.R.color.background_dark)));
    }

    /**
     * @see android.widget.CursorAdapter#bindView(View, Context,
     *      Cursor)
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Set the text value
        ((TextView)view.findViewById(R.id.text1)).setText(ProgrammaNuovoSessioniAdapter.formatString(getTextItem(cursor.getPosition())));
    }

    /**
     * Picks a range by cumulative sizes. For example, with 2 sessioni, 3 relazioni, 1 persona, 0
     * tags and 4 sale, position 6 meets 2+3+1+0 and maps to sala 0, position 5 to persona 0, and
     * position 4 to relazione 2. A position at or past the total of all five sizes falls outside
     * every list.
     */
    public String getTextItem(int position) {
    	TCDBHelper.getInstance(context);
    	
    	String testo;
    	// controllo la dimensione degli array e l'elemento (non è detto che ci siano tutti i tipi)
    	// le sale sono le piu' indietro
		if (position>=sizeSessioni+sizeRelazioni+sizePersone+sizeTags) {
			SaleBean sala = ((SaleBean)this.sale.get(position - sizeTags - sizePersone - sizeRelazioni-sizeSessioni));
			testo = sala.get_DESCRIZIONE();
			}		
		// i tags sono prima delle sale
		else if (position>=sizeSessioni+sizeRelazioni+sizePersone) {
			TagBean tag = ((TagBean)this.tags.get(position - sizePersone - sizeRelazioni-sizeSessioni));
			testo = tag.get_DESCRIZIONE();
			}		
		// le persone sono prima dei tags
		else if (position>=sizeSessioni+sizeRelazioni) {
			PersoneBean pers = ((PersoneBean)this.persone.get(position - sizeRelazioni-sizeSessioni));
			testo = pers.getDescrizione();
			}
		// le relazioni sono prima delle persone
		else if (position>=sizeSessioni) {
			RelazioniBean rel = ((RelazioniBean)this.relazioni.get(position - sizeSessioni));
			testo = rel.get_TITOLO();
			}
		else {
			SessioniBean ses = ((SessioniBean)this.sessioni.get(position));
			testo = ses.get_TITOLO();
			}

		// Markup is stripped through Html.fromHtml, and a null title or description gives an empty
		// row.
		return testo!=null?Html.fromHtml(testo).toString():"";
    }
    

    /**
     * @see android.widget.CursorAdapter#newView(android.content.Context,
     *      android.database.Cursor, android.view.ViewGroup)
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.list_item_semplice, parent, false);

        text = (TextView)view.findViewById(R.id.text1);
        // The colours are set only when the row is created, so recycled rows keep them and
        // bindView only replaces the text.
        text.setTextColor(coloreTesti);
        text.setBackgroundColor(coloreSfondo);
        return view;
    }
}
