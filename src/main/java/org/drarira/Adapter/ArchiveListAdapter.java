/*
 * Fills each list row from a ChildrenArchive with a photo, a name and a status line, and inflates
 * a new row only when no recycled view is offered. The photo is the first picture entry resolved
 * through GeneralUtil.getRealUrl, or null when the picture list is null or empty. Every row sets
 * all three views, so nothing carries over from a reused row.
 */
package org.drarira.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import org.drarira.Bean.ChildrenArchive;
import org.drarira.Utils.GeneralUtil;
import org.drarira.warning.R;

/**
 * 我的儿童档案列表: 照片、姓名, 以及待接受的监护邀请或发布中的预警。列表按引用保存。
 */
public class ArchiveListAdapter extends ArrayAdapter<ChildrenArchive> {

    public ArchiveListAdapter(Context context, ArrayList<ChildrenArchive> list) {
        super(context, R.layout.archive_list_item, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.archive_list_item, parent, false);
        }
        ChildrenArchive child = getItem(position);
        ((TextView) convertView.findViewById(R.id.archive_item_name)).setText(child.getName());
        SimpleDraweeView pic = (SimpleDraweeView) convertView.findViewById(R.id.archive_item_pic);
        pic.setImageURI(child.getPic() == null || child.getPic().isEmpty() ? null
                : GeneralUtil.getRealUrl(child.getPic().get(0)));
        // Empty by default, so a reused row never keeps the previous row's status text.
        String state = "";
        // Any agree value other than "1", null included, counts as not yet accepted and wins over
        // the warning flag. For example, agree "0" with isw "1" shows the invitation text.
        if (!"1".equals(child.getAgree())) {
            state = "邀请您成为监护人";
        } else if ("1".equals(child.getIsw())) {
            state = "预警发布中";
        }
        ((TextView) convertView.findViewById(R.id.archive_item_state)).setText(state);
        return convertView;
    }
}
