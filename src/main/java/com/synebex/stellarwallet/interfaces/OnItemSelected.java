/*
 * Base AdapterView selection listener that leaves only onItemSelected to implement and makes
 * onNothingSelected a no-op.
 */
package com.synebex.stellarwallet.interfaces;

import android.view.View;
import android.widget.AdapterView;

public abstract class OnItemSelected implements AdapterView.OnItemSelectedListener {
    @Override
    public abstract void onItemSelected(AdapterView<?> parent, View view, int position, long id);

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }
}
