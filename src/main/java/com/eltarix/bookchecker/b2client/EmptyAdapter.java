/*
 * Placeholder adapter that gives a list view a single row holding one fixed message, built in the
 * constructor.
 */
package com.eltarix.bookchecker.b2client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class EmptyAdapter extends BaseAdapter{
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<String> mArray;

    public EmptyAdapter(Context context)
    {
        this.mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list always holds exactly this one message, so getCount returns 1.
        mArray = new ArrayList<String>();
        mArray.add("저장된 파일이 없습니다.");
    }

    @Override
    public int getCount() {
        return mArray.size();
    }

    @Override
    public Object getItem(int position) {
        return mArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if ( v == null )
            v = mInflater.inflate(R.layout.adapter_empty, parent, false);

        TextView info = v.findViewById(R.id.tvEmpty);
        // Reads index 0 rather than position; with a single row the two are the same.
        info.setText(mArray.get(0));

        return v;
    }
}
