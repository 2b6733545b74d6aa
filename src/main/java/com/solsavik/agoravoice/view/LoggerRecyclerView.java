/*
 * A RecyclerView subclass that adds no behaviour and offers only the constructor that layout
 * inflation calls with XML attributes.
 */
package com.solsavik.agoravoice.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class LoggerRecyclerView extends RecyclerView {

    public LoggerRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
