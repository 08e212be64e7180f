/*
 * Supplies a list view with one row per ItemBluetoothDevices entry, showing its product name and
 * its Bluetooth name. The list is handed in through setArray after construction, and the count,
 * item lookup and row binding all read that same list by reference.
 */
package com.eltarix.bookchecker.b2client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterBluetoothDevices extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<ItemBluetoothDevices> mArray;

    public AdapterBluetoothDevices (Context context)
    {
        this.mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Must be called before the view first asks for getCount, because mArray stays null until
     * then; the list is kept by reference, not copied.
     */
    public void setArray(ArrayList<ItemBluetoothDevices> array)
    {
        mArray = array;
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
        // Row ids are simply the positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemBluetoothDevices item = (ItemBluetoothDevices)getItem(position);

        if (convertView == null)
        {
            // Recycled rows are reused without a holder, and both text fields are rewritten on
            // every call so no values from an earlier row remain.
            convertView = mInflater.inflate(R.layout.adapter_bluetooth_devices, parent, false);
        }

        TextView name = convertView.findViewById(R.id.tv_scan_prd_name);
        name.setText(item.prdName);

        TextView btName = convertView.findViewById(R.id.tv_scan_bt_name);
        btName.setText(item.btName);

        return convertView;
    }
}
