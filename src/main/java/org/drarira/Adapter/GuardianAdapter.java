/*
 * Fills each row from a Custody with an avatar, nickname, mobile number and role, and inflates
 * guardian_item only when no recycled row is offered. The avatar URL goes through
 * GeneralUtil.getRealUrl. The role is chosen in order: ctype "1" means main guardian whatever
 * agree holds. Otherwise, an agree value other than "1" means a pending invitation, and every
 * remaining case is a plain guardian.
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

import org.drarira.Bean.Custody;
import org.drarira.Utils.GeneralUtil;
import org.drarira.warning.R;

/**
 * 儿童的监护人列表: 头像、昵称、手机号和身份(主监护人 / 监护人 / 待接受邀请)。列表按引用保存。
 */
public class GuardianAdapter extends ArrayAdapter<Custody> {

    public GuardianAdapter(Context context, ArrayList<Custody> list) {
        super(context, R.layout.guardian_item, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.guardian_item, parent, false);
        }
        Custody custody = getItem(position);
        ((SimpleDraweeView) convertView.findViewById(R.id.guardian_item_logo))
                .setImageURI(GeneralUtil.getRealUrl(custody.getUser_logo()));
        ((TextView) convertView.findViewById(R.id.guardian_item_name)).setText(custody.getNickname());
        ((TextView) convertView.findViewById(R.id.guardian_item_mobile)).setText(custody.getMobile());
        String state = "监护人";
        // Example: ctype "1" with agree "0" still shows 主监护人, and ctype "0" with agree null shows
        // 待接受邀请.
        if ("1".equals(custody.getCtype())) {
            state = "主监护人";
        } else if (!"1".equals(custody.getAgree())) {
            state = "待接受邀请";
        }
        ((TextView) convertView.findViewById(R.id.guardian_item_state)).setText(state);
        return convertView;
    }
}
