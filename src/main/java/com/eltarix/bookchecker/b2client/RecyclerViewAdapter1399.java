/*
 * Binds FileListItem entries to rows with name, date, quantity and time fields and a checkbox, and
 * keeps each item's Checked flag in step with that checkbox. Binding stores the item as the
 * checkbox's tag, and the click handler reads it back, so a click always acts on the item most
 * recently bound to that row. Checking a box tints the row's grandparent view opaque light grey,
 * and unchecking it sets white at alpha 0x33.
 */
package com.eltarix.bookchecker.b2client;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class RecyclerViewAdapter1399 extends RecyclerView.Adapter {
    OnItem1399SelectedListener mListener;
    private FileListItem mitem;
    private ArrayList<FileListItem> mArray ;
    private LayoutInflater mInflater;
    private Context mContext;

    public interface OnItem1399SelectedListener {
        public void onItemSelected(FileListItem item);
    }

    public RecyclerViewAdapter1399(LayoutInflater mInflater,Context _context, ArrayList<FileListItem> _data) {

        this.mInflater = mInflater;
        this.mContext = _context;
        this.mArray = _data;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {

        VH2 vh = (VH2) holder;

        mitem = mArray.get(pos);

        vh.name.setText(mitem.Name);
        vh.date.setText(mitem.Date);
        vh.qty.setText(mitem.Qty);
        vh.time.setText(mitem.Time);
        // The tag carries the bound item to the click handler, and rebinding a recycled row
        // replaces it.
        vh.selector.setTag(mitem);
    }

    @Override
    public int getItemCount() {
        return mArray.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return null;
    }

    class VH2 extends RecyclerView.ViewHolder {

        TextView name, qty, date, time;
        CheckBox selector;

        public VH2(View v) {
            super(v);

            selector = v.findViewById(R.id.cbFLSelect);
            name = v.findViewById(R.id.tvFLName);
            qty = v.findViewById(R.id.tvFLQty);
            date = v.findViewById(R.id.tvFLDate);
            time = v.findViewById(R.id.tvFLTime);

            selector.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    FileListItem item = (FileListItem) cb.getTag();

                    // The click has already toggled the box, so isChecked gives the new state the
                    // item should record.
                    item.Checked = cb.isChecked();

                    // The colour goes on the view two levels above the checkbox, so this relies on
                    // that nesting in the row layout; both values are ARGB, with 0xFFDDDDDD opaque
                    // grey and 0x33FFFFFF white at about 20% alpha.
                    if (item.Checked)
                        ((View) v.getParent().getParent()).setBackgroundColor(0xFFDDDDDD);
                    else
                        ((View) v.getParent().getParent()).setBackgroundColor(0x33FFFFFF);

                }
            });
        }
    }
}
