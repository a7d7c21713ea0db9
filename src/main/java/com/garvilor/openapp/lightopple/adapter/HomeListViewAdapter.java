/*
 * Binds HomeDevice entries to rows of a device list, picking an icon by model and greying out rows
 * whose state is the offline label. Each row is inflated once and then recycled. On first
 * inflation, the name text's default colors are stored as the view's tag. getView restores them
 * for rows that are not offline, because a recycled row may still carry the grey from an earlier
 * offline device.
 */
package com.garvilor.openapp.lightopple.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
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
    /**
     * The caller's list; Fragment1 clears and refills this same instance before handing it to a
     * new adapter.
     */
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
        // The position doubles as the id, so ids follow list order, not device identity.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row keeps its own text colors as its tag, so a recycled row can get them back.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_home_devlist, parent, false);
            convertView.setTag(((TextView) convertView.findViewById(R.id.textview_homelist_name)).getTextColors());
        }
        ImageView devIconImageView = convertView.findViewById(R.id.imageview_homelist_img);
        TextView devNameTextView = convertView.findViewById(R.id.textview_homelist_name);
        TextView devStatusTextView = convertView.findViewById(R.id.textview_homelist_status);
        // Only this exact model string gets the light icon, and every other model gets the outlet
        // icon; the offline branches pick the same drawables, so the icon does not depend on
        // state.
        if (deviceList.get(position).getModel().equals("OPPLE_LIVING_LIGHT_OPPLE_CUSTOM_RGB")) {
            devIconImageView.setImageResource(R.drawable.icon_listview);
            if (deviceList.get(position).getState().equals("设备离线")) {
                devIconImageView.setImageResource(R.drawable.icon_listview);
            }
        } else {
            devIconImageView.setImageResource(R.drawable.icon_listview_outlet);
            if (deviceList.get(position).getState().equals("设备离线")) {
                devIconImageView.setImageResource(R.drawable.icon_listview_outlet);
            }
        }
        Log.e("tag", "getlogo:"+deviceList.get(position).getLogo());

        devNameTextView.setText(deviceList.get(position).getName());
        // The state is shown as given; loadListView maps "on" and "off" to labels and passes any
        // other value through unchanged.
        devStatusTextView.setText(deviceList.get(position).getState());
        Log.e("getStatus: ", deviceList.get(position).getState());
        // Offline rows get the grey color; other rows get the row's own colors back.
        if (deviceList.get(position).getState().equals("设备离线")) {
            devNameTextView.setTextColor(Color.parseColor("#CFCFCF"));
            devStatusTextView.setTextColor(Color.parseColor("#CFCFCF"));
        } else {
            // The tag holds the name view's ColorStateList, and it is applied to the status text
            // too, so both texts get the name's default colors.
            devNameTextView.setTextColor((ColorStateList) convertView.getTag());
            devStatusTextView.setTextColor((ColorStateList) convertView.getTag());
        }

        return convertView;
    }

}
