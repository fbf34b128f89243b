/*
 * Recycler adapter that puts each Alert's name into the alert_user_name view of the row layout
 * passed in, while BaseRecyclerAdapter handles the rows and holders.
 */
package org.drarira.Adapter;

import android.content.Context;

import java.util.List;

import org.drarira.Bean.Alert;
import org.drarira.warning.R;

public class MyAlertListAdapter extends BaseRecyclerAdapter<Alert> {

    private List<Alert> AlertList;

    public MyAlertListAdapter(Context context, int layoutResId,
                              List<Alert> data) {
        super(context, layoutResId, data);
        AlertList = data;
    }

    @Override
    protected void displayContents(BaseViewHolderHelper holder, Alert itemData) {

        holder.setText(R.id.alert_user_name, itemData.getName());
    }

    @Override
    public int getItemCount() {

        // Counts the same list handed to the superclass, so items added to it appear after a
        // notify.
        return AlertList.size();
    }

}
