package com.milevex.cloudmanager.user.blueconnect;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.milevex.cloudmanager.R;

import java.util.ArrayList;

/**
 * Adapter for the devices this account has connected before (equipment/list). Each row shows the
 * device name, its MAC address and the label it was added with ("历史设备"). A device already
 * listed (same address, see BlueToothBean.equals) is not added again.
 */
public class HistoryBleAdapter extends BaseAdapter {
    private final ArrayList<BlueToothBean> mDevices = new ArrayList<>();
    private final ArrayList<String> mLabels = new ArrayList<>();
    private final LayoutInflater mInflator;

    public HistoryBleAdapter(Activity context) {
        mInflator = context.getLayoutInflater();
    }

    public void addDevice(BlueToothBean device, String label) {
        if (!mDevices.contains(device)) {
            mDevices.add(device);
            mLabels.add(label);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int i) {
        return mDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        if (view == null) {
            view = mInflator.inflate(R.layout.list_item_history_device, parent, false);
        }
        BlueToothBean device = mDevices.get(i);
        String name = device.getName();
        ((TextView) view.findViewById(R.id.device_name)).setText(name != null && name.length() > 0 ? name : "未知设备");
        ((TextView) view.findViewById(R.id.device_address)).setText(device.getAddress());
        ((TextView) view.findViewById(R.id.device_label)).setText(mLabels.get(i));
        return view;
    }
}
