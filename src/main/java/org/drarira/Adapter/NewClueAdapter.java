/*
 * Recycler adapter that binds each Clue to a row with the poster's icon, nickname, time and reply,
 * plus a picture button and a phone button. ctype is fixed for the whole adapter. It decides for
 * every row whether the phone button dials the clue's mobile number (only for "1") or just shows a
 * no-permission toast, and it is also passed to setpicselect for the phone button. The picture
 * button opens a photo pager over all of the clue's pictures, or shows a toast when there are
 * none.
 */
package org.drarira.Adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;

import me.iwf.photopicker.PhotoPagerActivity;

import org.drarira.Bean.Clue;
import org.drarira.Utils.GeneralUtil;
import org.drarira.Utils.ToastShow;
import org.drarira.warning.R;

public class NewClueAdapter extends BaseRecyclerAdapter<Clue> {
    private ArrayList<Clue> mlist;
    private Context context;
    private String ctype;

    public NewClueAdapter(Context context, int layoutResId, ArrayList<Clue> data, String ctype) {

        super(context, layoutResId, data);
        mlist = data;
        this.context = context;
        this.ctype = ctype;
    }

    @Override
    protected void displayContents(BaseViewHolderHelper holder, final Clue itemData) {

        holder.setImageNewUrl(R.id.user_icon, itemData.getUser_logo());
        holder.setText(R.id.clue_user_name, itemData.getNickname());

        holder.setText(R.id.clue_user_time, itemData.getTime());
        holder.setText(R.id.clue_content, itemData.getReply());
        // The "1"/"0" flag comes from the same has-pictures test that the click handler repeats,
        // so the button state and the click behaviour agree.
        if (itemData.getPic().size() > 0) {
            holder.setpicselect(R.id.tupian, "1");
        } else {
            holder.setpicselect(R.id.tupian, "0");
        }
        holder.setpicselect(R.id.phone_pic, ctype);

        holder.setOnClickListener(R.id.tupian, new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (itemData.getPic().size() > 0) {
                    // Each stored path goes through GeneralUtil.getRealUrl, and order is kept, so
                    // pager item 0 is the clue's first picture.
                    ArrayList<String> reallist = new ArrayList<>();
                    for (final String s : itemData.getPic()) {
                        reallist.add(GeneralUtil.getRealUrl(s));
                    }
                    Intent intent1 = new Intent(context, PhotoPagerActivity.class);
                    intent1.putExtra("current_item", 0);
                    intent1.putStringArrayListExtra("photos",
                            reallist);
                    context.startActivity(intent1);
                } else {

                    // The toast reads "no more photos for now".
                    ToastShow.getInstance(context).toastShow("暂无更多照片");
                }
            }
        });
        holder.setOnClickListener(R.id.phone_pic, new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (ctype.equals("1")) {
                    // ACTION_DIAL only opens the dialer with the number filled in; it does not
                    // place the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    Uri data = Uri.parse("tel:" + itemData.getMobile());
                    intent.setData(data);
                    context.startActivity(intent);

                } else {

                    // The toast tells the user they have no permission to see this user's phone
                    // number.
                    ToastShow.getInstance(context).toastShow("您无权限查看该用户的手机号");
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mlist.size();
    }

}
