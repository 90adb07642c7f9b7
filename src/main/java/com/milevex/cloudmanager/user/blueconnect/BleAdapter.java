/*
 * Feeds a ListView with scanned Bluetooth devices and wires each row's connect and clear-record
 * buttons back to the caller. addDevice appends a device only once and refreshes the list. getView
 * inflates or reuses a row, stamps the row position onto the buttons as their tag, and picks the
 * row's buttons and icon from Constant.isConnect and Constant.macAddress. MyClickListener reads
 * that tag to turn a button click into myOnClick(position, view), and every distinct row view
 * returned is kept in viewList, which getView(int) exposes.
 */
package com.milevex.cloudmanager.user.blueconnect;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.milevex.cloudmanager.R;
import com.milevex.cloudmanager.user.Constant;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for scanned Bluetooth devices. mLabels is appended only together with mLeDevices, which
 * keeps the two index-aligned.
 */
public class  BleAdapter extends BaseAdapter {
    private Activity mContext;
    private ArrayList<BlueToothBean> mLeDevices;
    private LayoutInflater mInflator;
    private int mSelected;
    private final ArrayList<Object> mLabels = new ArrayList<>();
    /**
     * Entries follow the order in which getView first returned each view, not row position,
     * because the ListView recycles views.
     */
    private final ArrayList<View> viewList = new ArrayList<>();
    public static HashMap<String, Integer> RSISIMAp = new HashMap<String, Integer>();
    private MyClickListener mListener;
    private MyClickListener clearRecordListener;

    /**
     * myOnClick is reached only for views whose tag is an Integer: a null tag fails on unboxing
     * and any other type fails on the cast.
     */
    public static abstract class MyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            myOnClick((Integer) v.getTag(), v);
        }
        public abstract void myOnClick(int position, View v);
    }

    /**
     * Every row shares both listeners, and the tag set in getView tells them which row was
     * clicked.
     */
    public BleAdapter(Activity mContext, MyClickListener myClickListener, MyClickListener clearRecordListener) {
        super();
        this.mContext = mContext;
        this.mListener = myClickListener;
        this.clearRecordListener = clearRecordListener;
        mLeDevices = new ArrayList<>();
        mInflator = this.mContext.getLayoutInflater();
        mSelected=-1;
    }

    public void addDevice(BlueToothBean device, String label) {
        // The duplicate check relies on BlueToothBean's equals, and a repeat is dropped without
        // refreshing the list.
        if (!mLeDevices.contains(device)) {
            mLeDevices.add(device);
            mLabels.add(label);
            notifyDataSetChanged();
        }
    }

    public BlueToothBean getDevice(int position) {
        // Throws IndexOutOfBoundsException for a position outside the current device list.
        return mLeDevices.get(position);
    }
    /**
     * Indexes viewList, so i is not necessarily the row position.
     */
    public View getView(int i) {
        return this.viewList.get(i);
    }

    /**
     * Only the device list is emptied; mLabels and viewList keep their entries.
     */
    public void clear() {
        mLeDevices.clear();
    }

    @Override
    public int getCount() {
        // The row count comes only from mLeDevices, so the list shows no rows after clear().
        return mLeDevices.size();
    }

    @Override
    public Object getItem(int i) {
        return mLeDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        // A row is inflated only when the ListView has no view to recycle, and its child lookups
        // are cached in a ViewHolder.
        if (view == null) {
            view = mInflator.inflate(R.layout.list_item_blue_device, null);
            viewHolder = new ViewHolder();
            viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
            viewHolder.isConnect = (Button) view.findViewById(R.id.connect);
            viewHolder.clearRecord = (Button) view.findViewById(R.id.clear_record);
            viewHolder.deviceStatus = (ImageView) view.findViewById(R.id.device_status);
            viewHolder.loading = (ImageView) view.findViewById(R.id.run_circle);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Any exception while binding is caught and ignored, and the row is still returned with
        // whatever was already set.
        try {
            //text,背景，按钮点击；
            viewHolder.isConnect.setOnClickListener(mListener);
            viewHolder.clearRecord.setOnClickListener(clearRecordListener);
            viewHolder.clearRecord.setTag(i);
            viewHolder.isConnect.setTag(i);
            viewHolder.loading.setTag(i);
            BlueToothBean device = mLeDevices.get(i);
            final String deviceName = device.getName();
            // A null or empty name shows the placeholder text instead.
            if (deviceName != null && deviceName.length() > 0) {
                viewHolder.deviceName.setText(deviceName);
            }else {
                viewHolder.deviceName.setText("未知设备");
            }
            viewHolder.isConnect.setText("连接");
            // There are three cases: if connected and this row's address equals macAddress, the
            // row shows clear-record and the connected icon; if connected to another device, or
            // not connected at all, it shows the connect button and the waiting icon.
            if (Constant.isConnect) {
                if (Constant.macAddress.equals(device.getAddress())) {
                    viewHolder.isConnect.setVisibility(View.INVISIBLE);
                    viewHolder.clearRecord.setVisibility(View.VISIBLE);
                    viewHolder.deviceStatus.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.device_connected));
                }else {
                    // Only this branch hides the loading image, and the other two leave its
                    // visibility as it was.
                    viewHolder.loading.setVisibility(View.GONE);
                    viewHolder.clearRecord.setVisibility(View.GONE);
                    viewHolder.isConnect.setVisibility(View.VISIBLE);
                    viewHolder.deviceStatus.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.wait_connect));
                }
            }else {
                viewHolder.isConnect.setVisibility(View.VISIBLE);
                viewHolder.clearRecord.setVisibility(View.GONE);
                viewHolder.deviceStatus.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.wait_connect));
            }
        }catch (Exception e) {
        }
        // The contains check keeps a recycled view from being added again on later binds.
        if (!viewList.contains(view)){
            viewList.add(view);
        }
        return view;
    }

    /**
     * Holds the child views found at inflate time, so rebinding a recycled row skips findViewById.
     */
    static class ViewHolder {
        TextView deviceName;
        public Button isConnect;

        public Button clearRecord;

        public ImageView deviceStatus;

        public ImageView loading;
    }

    AlphaAnimation alphaAnimation = new AlphaAnimation(0.3f, 1.0f);

}
