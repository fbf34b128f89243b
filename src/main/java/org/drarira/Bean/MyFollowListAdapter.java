/*
 * Binds each followed-alert item to a row: the name goes into one text view, and the status string
 * picks one of two states for both a status label and a back icon.
 */
package org.drarira.Bean;

import android.content.Context;

import java.util.List;

import org.drarira.Adapter.BaseRecyclerAdapter;
import org.drarira.Adapter.BaseViewHolderHelper;
import org.drarira.warning.R;

/**
 * 我关注的警报列表adapter
 */
public class MyFollowListAdapter extends BaseRecyclerAdapter<FollowAlert>{

    private List<FollowAlert> AlertList;

    public MyFollowListAdapter(Context context, int layoutResId, List<FollowAlert> data) {
        super(context, layoutResId, data);
        AlertList = data;
    }

    @Override
    protected void displayContents(BaseViewHolderHelper holder, FollowAlert itemData) {
        holder.setText(R.id.alert_name,itemData.getName());
        // Only the exact string "1" gives the first state; any other value, including an empty
        // string, takes the "0" branch.
        if (itemData.getStatus().equals("1")){
            holder.setFollowText(R.id.alert_status,"1");
            holder.setImageVisiable(R.id.follow_back_icon,"1");
        }else {
            holder.setFollowText(R.id.alert_status,"0");
            holder.setImageVisiable(R.id.follow_back_icon,"0");
        }

    }

    @Override
    public int getItemCount() {
        // Counts the same list object that was handed to the base adapter, so the row count
        // follows later changes made to that list.
        return AlertList.size();
    }
}
