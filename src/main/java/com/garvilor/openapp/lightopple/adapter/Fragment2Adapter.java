/*
 * Adapts a list of HomeMode entries for a ListView, inflating one row per mode and filling in its
 * name. The list is held by reference, so changes the caller makes to it show on the next redraw.
 * A listener that takes a row position can be stored through the setter.
 */
package com.garvilor.openapp.lightopple.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvilor.openapp.lightopple.R;
import com.garvilor.openapp.lightopple.models.HomeMode;

import java.util.List;

/*模式列表适配器*/
public class Fragment2Adapter extends BaseAdapter {

    private Context mContext;
    /**
     * The caller's own list, not a copy; getCount and getView both read it directly.
     */
    private List<HomeMode> modeList;
    private onItemExecuteListener mOnItemExecuteListener;
    LayoutInflater inflater;

    public Fragment2Adapter(List<HomeMode> list, Context context) {
        modeList = list;
        mContext = context;
        inflater = LayoutInflater.from(mContext);
    }

    /**
     * Callback for an execute action on a row, given the row's position in modeList.
     */
    public interface onItemExecuteListener {
        void onExecuteClick(int position);
    }

    @Override
    public int getCount() {
        return modeList.size();
    }

    @Override
    public Object getItem(int position) {
        return modeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id only names the same mode while the list order
        // stays unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a view handed back by the ListView is reused and only its contents
        // are refilled, so anything set on a row must be set on every call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_fragment2, parent, false);
        }
        ImageView modeIconImageView = convertView.findViewById(R.id.imageview_modelist_img);
        TextView modeNameTextView = convertView.findViewById(R.id.textview_modelist_name);
        Button executeButton = convertView.findViewById(R.id.button_modelist);
        // position indexes modeList directly and must be below getCount().
        modeNameTextView.setText(modeList.get(position).getName());
        executeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });
        if (modeList.get(position).getUuidList().size() == 0) {

        }
        return convertView;
    }

    public void setOnItemExecuteClickListener(onItemExecuteListener listener) {
        this.mOnItemExecuteListener = listener;
    }
}
