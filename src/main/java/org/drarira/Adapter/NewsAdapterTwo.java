/*
 * Shows one BaseNews per row: titleNew() fills the headline area (time, title, large picture), and
 * getNews(k) for k from 1 fills the smaller sub-item slots beneath it. Tapping the headline
 * picture or a visible slot starts NewDetialActivity with that News under the "newdata" extra. The
 * ViewHolder on the view's tag caches the row's children. The linList, texList and picList fields
 * are scratch lists refilled on every call, so index i is slot i of the row now being bound,
 * showing getNews(i + 1). All slots are hidden first and then only as many as the group fills are
 * shown again, so a recycled row never keeps slots from its previous group.
 */
package org.drarira.Adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import org.drarira.warning.R;
import org.drarira.warning.news.BaseNews;
import org.drarira.warning.news.NewDetialActivity;

public class NewsAdapterTwo extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private String TAG = "NewsAdapter";
    /**
     * Each BaseNews is one row, holding a headline plus its following items.
     */
    private ArrayList<BaseNews> mList;
    /**
     * These lists hold views, not data, and are shared across getView calls, so each call must
     * refill them before indexing.
     */
    private ArrayList<LinearLayout> linList = new ArrayList<>();
    private ArrayList<TextView> texList = new ArrayList<>();
    private ArrayList<SimpleDraweeView> picList = new ArrayList<>();

    public static class ViewHolder {
        TextView news_time_tv;// 新闻时间
        TextView news_title_tv;// 新闻title
        TextView news_title1_tv;// 新闻title1
        TextView news_title2_tv;// 新闻title2
        TextView news_title3_tv;// 新闻title3
        TextView news_title4_tv;// 新闻title4
        SimpleDraweeView news_pic1_tv;// 新闻pic1
        SimpleDraweeView news_pic2_tv;// 新闻pic2
        SimpleDraweeView news_pic3_tv;// 新闻pic3
        SimpleDraweeView news_pic4_tv;// 新闻pic4
        SimpleDraweeView news_pic_tv;// 新闻pic
        LinearLayout item_1;// 新闻item1
        LinearLayout item_2;// 新闻item2
        LinearLayout item_3;// 新闻item3
        LinearLayout item_4;// 新闻item4
    }

    public NewsAdapterTwo(Context ctx, ArrayList<BaseNews> mList) {
        mContext = ctx;
        mInflater = (LayoutInflater) mContext
                .getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        this.mList = mList;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        ViewHolder holder = null;

        if (convertView != null) {
            v = convertView;
            holder = (ViewHolder) v.getTag();
        } else {
            v = mInflater.inflate(R.layout.news_item, null);

            holder = new ViewHolder();
            holder.news_time_tv = (TextView) v.findViewById(R.id.new_time);
            holder.news_title_tv = (TextView) v.findViewById(R.id.news_title);
            holder.news_pic_tv = (SimpleDraweeView) v
                    .findViewById(R.id.news_pic);
            holder.news_title1_tv = (TextView) v.findViewById(R.id.news_title1);
            holder.news_title2_tv = (TextView) v.findViewById(R.id.news_title2);
            holder.news_title3_tv = (TextView) v
                    .findViewById(R.id.news_title3);
            holder.news_title4_tv = (TextView) v.findViewById(R.id.news_title4);
            holder.news_pic1_tv = (SimpleDraweeView) v
                    .findViewById(R.id.news_pic1);
            holder.news_pic2_tv = (SimpleDraweeView) v
                    .findViewById(R.id.news_pic2);
            holder.news_pic3_tv = (SimpleDraweeView) v
                    .findViewById(R.id.news_pic3);
            holder.news_pic4_tv = (SimpleDraweeView) v
                    .findViewById(R.id.news_pic4);
            holder.item_1 = (LinearLayout) v.findViewById(R.id.item_1);
            holder.item_2 = (LinearLayout) v.findViewById(R.id.item_2);
            holder.item_3 = (LinearLayout) v.findViewById(R.id.item_3);
            holder.item_4 = (LinearLayout) v.findViewById(R.id.item_4);

            v.setTag(holder);
        }
        // the sub-item lists must point at the views of the row being bound
        linList.clear();
        texList.clear();
        picList.clear();
        linList.add(holder.item_1);
        linList.add(holder.item_2);
        linList.add(holder.item_3);
        linList.add(holder.item_4);
        texList.add(holder.news_title1_tv);
        texList.add(holder.news_title2_tv);
        texList.add(holder.news_title3_tv);
        texList.add(holder.news_title4_tv);
        picList.add(holder.news_pic1_tv);
        picList.add(holder.news_pic2_tv);
        picList.add(holder.news_pic3_tv);
        picList.add(holder.news_pic4_tv);
        // The listeners below capture this effectively final local, so each row's clicks stay
        // bound to its own group even after the shared lists are refilled.
        BaseNews baseNews = mList.get(position);
        holder.news_time_tv.setText(baseNews.titleNew().getTime());
        holder.news_title_tv.setText(baseNews.titleNew().getTitle());
        holder.news_pic_tv.setImageURI(Uri.parse(baseNews.titleNew().getPic()));
        holder.news_pic_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent in = new Intent(mContext, NewDetialActivity.class);
                Bundle bundle = new Bundle();
                // titleNew() runs at click time, not at bind time, so the detail screen gets
                // whatever headline the BaseNews returns when tapped.
                bundle.putParcelable("newdata", baseNews.titleNew());
                in.putExtras(bundle);
                mContext.startActivity(in);

            }
        });
        // Hiding all four slots first is what lets the following loop show only the used ones.
        for (int i = 0; i < linList.size(); i++) {
            linList.get(i).setVisibility(View.GONE);
        }

        // getNum() counts the headline as well, so getNum() of 3 shows two sub-items, with items 1
        // and 2. Items past the four slots are not shown.
        for (int i = 0; i < baseNews.getNum()-1 && i < linList.size(); i++) {
            // A final copy of the index is needed because the listener runs later and must refer
            // to the slot it was bound for.
            final int m = i;
            linList.get(i).setVisibility(View.VISIBLE);
            linList.get(i).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent in = new Intent(mContext, NewDetialActivity.class);
                    Bundle bundle = new Bundle();
                    // getNews(m + 1) also runs at click time, so slot 0 opens item 1, slot 1 opens
                    // item 2, and so on.
                    bundle.putParcelable("newdata", baseNews.getNews(m + 1));
                    in.putExtras(bundle);
                    mContext.startActivity(in);

                }
            });
            // Spaces are removed from sub-item titles only; the headline title is set as is.
            texList.get(i).setText(
                    baseNews.getNews(i + 1).getTitle().replace(" ", ""));
            picList.get(i).setImageURI(
                    Uri
                            .parse(baseNews.getNews(i + 1).getPic()));
        }

        return v;
    }
}
