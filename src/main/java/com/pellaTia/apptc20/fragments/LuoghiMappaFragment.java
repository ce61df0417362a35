package com.pellaTia.apptc20.fragments;

/**
 * Planimetria di un luogo con il suo marcatore: gli stessi argomenti di PlanFragment, senza
 * schede da aprire (LuoghiSpecificaFragment.apriMappa li prepara).
 */
public class LuoghiMappaFragment extends PlanFragment {
}
