/*
 * Binds FileListItem entries to rows with a checkbox plus name, quantity, date and time text. Each
 * inflated row keeps a ViewHolder in its tag so recycled rows skip the view lookups. Tapping a
 * checkbox writes the new state back into its item in the shared list and tints the row, and
 * getView reapplies both the checked state and the tint from that item whenever a row is rebound.
 */
package com.eltarix.bookchecker.b2client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Held by reference, so Checked flags set by the checkbox are visible to whoever owns the
     * list.
     */
    private ArrayList<FileListItem> mArray;

    public FileListAdapter(Context context, ArrayList<FileListItem> array)
    {
        this.mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mArray = array;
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

    public void setArray(ArrayList<FileListItem> array)
    {
        this.mArray = array;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder viewHolder;

        if ( v == null )
        {
            v = mInflater.inflate(R.layout.adapter_filst_list_view, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.selector = v.findViewById(R.id.cbFLSelect);
            viewHolder.name = v.findViewById(R.id.tvFLName);
            viewHolder.qty  = v.findViewById(R.id.tvFLQty);
            viewHolder.date = v.findViewById(R.id.tvFLDate);
            viewHolder.time = v.findViewById(R.id.tvFLTime);

            v.setTag(viewHolder);

            // Attached once per inflated row; it finds its item through the checkbox tag, which
            // getView resets on each bind, so a recycled row updates whichever item it currently
            // shows.
            viewHolder.selector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox)v;
                    FileListItem item = (FileListItem)checkBox.getTag();
                    item.Checked = checkBox.isChecked();

                    if ( item.Checked )
                        ((View)v.getParent().getParent()).setBackgroundColor(0xffdddddd);
                    else
                        ((View)v.getParent().getParent()).setBackgroundColor(0x33ffffff);
                }
            });
        }
        else
        {
            viewHolder = (ViewHolder)v.getTag();
        }

        FileListItem item = mArray.get(position);

        viewHolder.name.setText(item.Name);
        viewHolder.qty.setText(item.Qty);
        viewHolder.date.setText(item.Date);
        viewHolder.time.setText(item.Time);
        viewHolder.selector.setChecked(item.Checked);
        // Must be refreshed on every bind, or the click listener would change the item this row
        // showed before it was recycled.
        viewHolder.selector.setTag(item);

        if ( viewHolder.selector.isChecked() )
            v.setBackgroundColor(0xffdddddd);
        else
            v.setBackgroundColor(0x33ffffff);


        return v;
    }

    private class ViewHolder
    {
        CheckBox selector;
        TextView name;
        TextView qty;
        TextView date;
        TextView time;
    }
}
