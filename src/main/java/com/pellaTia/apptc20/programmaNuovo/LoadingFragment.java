package com.pellaTia.apptc20.programmaNuovo;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.BasicFragment;

import java.util.ArrayList;

/**
 * Mostra una progress dialog finche' una condizione non e' verificata.
 *
 */

public abstract class LoadingFragment extends BasicFragment {

    private ProgressDialog pDial;
    Integer nIterazioniMax;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.empty_layout, null);
    }//end onCreateView()

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        final Handler handler = new Handler();

        final ArrayList<String> iterazioni = new ArrayList<String>();

        // The default of 300 failed checks, at 10 ms apart, gives at least about 3 seconds before
        // giving up.
        if (nIterazioniMax == null)
            nIterazioniMax = 300;

        // This polls condition() every 10 ms while the view exists. Each failed check calls
        // faiQuandoNonVaBene and reschedules itself. Success or timeout dismisses the dialog and
        // stops polling.
        final Runnable runnable = new Runnable() {
            public void run() {

                // Polling ends when the view is destroyed, e.g. when the screen is left or rotated.
                if (getView() == null)
                    return;

                if (condition()) {

                    if (pDial != null && pDial.isShowing())
                        pDial.dismiss();
                    riuscita();
                    return;
                } else if (iterazioni.size() > nIterazioniMax) {

                    if (pDial != null && pDial.isShowing())
                        pDial.dismiss();
                    fallimento();
                    return;
                }

                iterazioni.add("giro");


                faiQuandoNonVaBene();

                handler.postDelayed(this, 10);
                // The dialog appears only after the first failed check, and is recreated if it is
                // no longer showing.
                if (pDial == null || !pDial.isShowing()) {
                    pDial = new ProgressDialog(getActivity());
                    pDial.setIndeterminate(true);
                    pDial.show();
                }

            }//end run()
        };//end Runnable

        // prepara runs before the first check, which is posted with no delay.
        prepara();

        handler.postDelayed(runnable, 0);

    }//end onViewCreated()

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog goes with the view, so no window outlives the screen.
        if (pDial != null && pDial.isShowing())
            pDial.dismiss();
    }

    protected void prepara() {

    }//end prepara()

    protected abstract boolean condition();

    protected abstract void faiQuandoNonVaBene();

    protected abstract void riuscita();

    protected abstract void fallimento();


}//end classe
