/*
 * Binds a list of Alert records to list rows, each showing a photo, name, place, description, sex
 * icon, age, distance and a relative lost time. getView inflates the row layout only when no
 * recycled view is offered and caches its child views in a ViewHolder stored as the view's tag, so
 * reused rows skip the lookups. Every one of the eight bound views is rewritten on each call, so a
 * recycled row keeps nothing from the alert it showed before. The adapter holds the caller's list
 * itself, so its count and items follow whatever that list contains when the ListView asks.
 */
package org.drarira.Adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.drarira.Bean.Alert;
import org.drarira.Utils.GeneralUtil;
import org.drarira.Utils.RelativeDateFormat;
import org.drarira.warning.R;

public class MissChidrenAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<Alert> mList;
    private final SimpleDateFormat mSdfParse;
    private final SimpleDateFormat mSdfFromat;

    public static class ViewHolder {
        SimpleDraweeView pic_iv;// 走失儿童图片
        TextView name_tv;// 走失儿童名字
        TextView addr_tv;// 走失地点
        TextView style_tv;// 走失特征
        ImageView sex_tv;// 性别
        TextView age_tv;// 年龄
        TextView distance_tv;//多少米
        TextView time_tv;// 走失时间
    }

    /**
     * Keeps the caller's list without copying it, so after changing that list the caller must call
     * notifyDataSetChanged for rows to refresh.
     */
    public MissChidrenAdapter(Context ctx, ArrayList<Alert> list) {
        mContext = ctx;
        mInflater = (LayoutInflater) mContext
                .getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        this.mList = list;
        mSdfParse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSdfFromat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when items are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        ViewHolder holder = null;

        // A recycled view always carries the ViewHolder set in the else branch, so its tag can be
        // cast without a check.
        if (convertView != null) {
            v = convertView;
            holder = (ViewHolder) v.getTag();
        } else {
            v = mInflater.inflate(R.layout.miss_alert_item_new_layout, null);

            holder = new ViewHolder();
            holder.pic_iv = (SimpleDraweeView) v.findViewById(R.id.ceshi_pv);
            holder.age_tv = (TextView) v.findViewById(R.id.ceshi_age);
            holder.name_tv = (TextView) v.findViewById(R.id.ceshi_name);
            holder.addr_tv = (TextView) v.findViewById(R.id.ceshi_distance);
            holder.time_tv = (TextView) v.findViewById(R.id.ceshi_time);
            holder.distance_tv = (TextView) v.findViewById(R.id.distance);
            holder.style_tv = (TextView) v.findViewById(R.id.child_style);
            holder.sex_tv = (ImageView) v.findViewById(R.id.sex_icon);
            v.setTag(holder);
        }
        Alert bean = mList.get(position);
        // Starts at the current time, so an unparsable lose time is shown relative to now.
        Date date = new Date();
        try{
            // Parsing uses the minute-precision pattern, and DateFormat.parse(String) stops once
            // the pattern is matched, so trailing text such as seconds is ignored rather than
            // rejected.
            date = mSdfFromat.parse(bean.getLosetime());
        }catch (ParseException e){
            // unparsable time: keep the current date
        }
        // Only the first picture is shown, even when an alert has several.
        if (bean.getPic().size() > 0) {
            Uri uri = Uri.parse(bean.getPic().get(0));
            holder.pic_iv.setImageURI(uri);
        } else {
            // The image is reset here because the row may be recycled and would otherwise keep the
            // previous alert's photo.
            holder.pic_iv.setImageURI(Uri.parse(""));
        }
        // Only the exact string "1" marks the icon as selected; any other value clears the
        // selection, so a recycled row never keeps the old state.
        if (bean.getSex().equals("1")) {
            holder.sex_tv.setSelected(true);
        } else {
            holder.sex_tv.setSelected(false);
        }
        holder.name_tv.setText(bean.getName());
        holder.time_tv.setText(RelativeDateFormat.format(date));
        // Appends "走失" (lost) after the place, and the age line appends "岁" (years) to the birth
        // value exactly as stored.
        holder.addr_tv.setText(String.format("%s走失", bean.getLoseress()));
        holder.age_tv.setText(String.format("%s岁", bean.getBirth()));
        holder.distance_tv.setText(GeneralUtil.getKiloMeter(bean.getM()));
        holder.style_tv.setText(bean.getMend());
        return v;
    }
}
