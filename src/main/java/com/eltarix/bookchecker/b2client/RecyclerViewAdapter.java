/*
 * Binds a list of ItemBluetoothDevices to rows inflated from adapter_bluetooth_devices. Each row
 * shows the item's product name, Bluetooth name and connection state. Binding and clicks both read
 * mArray by position, so the list held here must match what the RecyclerView was last told about.
 * A row click looks up the item at the holder's current adapter position and hands it to the
 * listener set through setOnItemSelectedListener, if one is set.
 */
package com.eltarix.bookchecker.b2client;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class RecyclerViewAdapter extends RecyclerView.Adapter {
    /**
     * Stays null until setOnItemSelectedListener is called, and row clicks do nothing until then.
     */
    OnItemSelectedListener mListener;
    private Context context;

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.mListener = listener;
    }

    private LayoutInflater mInflater;
    private ItemBluetoothDevices item;

    /**
     * Holds the caller's list by reference, not a copy, so the caller's later edits to that list
     * are what the adapter binds.
     */
    public ArrayList<ItemBluetoothDevices> mArray;

    public RecyclerViewAdapter(Context aContext, ArrayList<ItemBluetoothDevices> aArray) {
        this.mInflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = aContext;
        this.mArray = aArray;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {

        // attachToRoot is false because the RecyclerView attaches the row itself, and the parent
        // is passed only so the layout params resolve.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_bluetooth_devices, viewGroup, false);

        return new VH(view);
    }

    /**
     * Only swaps the reference; the RecyclerView is not notified, so the caller has to trigger a
     * refresh for the new rows to appear.
     */
    public void setArray(ArrayList<ItemBluetoothDevices> aArray) {
        this.mArray = aArray;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {

        VH vh = (VH) holder;
        // The shared field is overwritten on every bind, so it only ever holds the most recently
        // bound item.
        item = mArray.get(pos);

        vh.tvPrdName.setText(item.prdName);
        vh.tvBtName.setText(item.btName);
        vh.tvConnState.setText(item.connState);
    }

    @Override
    public int getItemCount() {
        return mArray.size();
    }

    class VH extends RecyclerView.ViewHolder {

        TextView tvBtName;
        TextView tvPrdName;
        TextView tvConnState;

        public VH(View view) {
            super(view);

            tvPrdName = view.findViewById(R.id.tv_scan_prd_name);
            tvBtName = view.findViewById(R.id.tv_scan_bt_name);
            tvConnState = view.findViewById(R.id.conn);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time rather than saved at bind time, so a row
                    // that has shifted still reports its current index.
                    int pos = getAdapterPosition();
                    if (mListener != null) {
                        mListener.onItemSelected(mArray.get(pos));
                    }
                }
            });

        }
    }

    public interface OnItemSelectedListener {
        public void onItemSelected(ItemBluetoothDevices item);
    }
}
