package com.garvilor.openapp.lightopple.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvilor.openapp.lightopple.R;
import com.garvilor.openapp.lightopple.models.HomeDevice;

import java.util.List;

//设备列表适配器
public class HomeListViewAdapter extends BaseAdapter {

    private Context mContext;
    private List<HomeDevice> deviceList;
    LayoutInflater inflater;

    public HomeListViewAdapter(List<HomeDevice> list, Context context) {
        deviceList = list;
        mContext = context;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return deviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the icon and text colors of whatever device it last showed.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_home_devlist, parent, false);
        }
        ImageView devIconImageView = (ImageView) convertView.findViewById(R.id.imageview_homelist_img);
        TextView devNameTextView = (TextView) convertView.findViewById(R.id.textview_homelist_name);
        TextView devStatusTextView = (TextView) convertView.findViewById(R.id.textview_homelist_status);
        // Throws NullPointerException if the model is null; the literal is the receiver-side value
        // only on the right.
        if (deviceList.get(position).getModel().equals("OPPLE_LIVING_LIGHT_OPPLE_CUSTOM_RGB")) {
            devIconImageView.setImageResource(R.drawable.icon_listview);
            // Icon is the same resource whether or not offline, so the offline check changes
            // nothing here.
            if (deviceList.get(position).getState().equals("设备离线")) {
                devIconImageView.setImageResource(R.drawable.icon_listview);
            }
        } else {
            devIconImageView.setImageResource(R.drawable.icon_listview_outlet);
            if (deviceList.get(position).getState().equals("设备离线")) {
                devIconImageView.setImageResource(R.drawable.icon_listview_outlet);
            }
        }
        // Logs at error level on every row bind, so it runs on every scroll.
        Log.e("tag", "getlogo:"+deviceList.get(position).getLogo());

        devNameTextView.setText(deviceList.get(position).getName());
        devStatusTextView.setText(deviceList.get(position).getState());
        Log.e("getStatus: ", deviceList.get(position).getState());
        // Only offline rows get the grey color, and no other branch resets it, so a recycled grey
        // row can keep grey text for an online device.
        if (deviceList.get(position).getState().equals("设备离线")) {
            devNameTextView.setTextColor(Color.parseColor("#CFCFCF"));
            devStatusTextView.setTextColor(Color.parseColor("#CFCFCF"));
        }

        return convertView;
    }

}
