/*
 * A ViewHolder that looks up each child view by id once and caches it in a SparseArray. Its
 * setters turn the server's "1" or other string flags into selection, text and visibility. Image
 * paths go through GeneralUtil.getRealUrl before Fresco loads them.
 */
package org.drarira.Adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.drarira.Utils.GeneralUtil;

/**
 * BaseRecyclerAdapter 的 ViewHolder, 按 id 缓存并设置子 View
 */
public class BaseViewHolderHelper extends RecyclerView.ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();

    public BaseViewHolderHelper(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int viewId) {
        // A miss caches null too, so an id missing from the layout is searched again on every
        // call.
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        // The cast is unchecked: asking for the wrong view type fails with ClassCastException
        // where the caller uses the result, not here.
        return (V) view;
    }

    public void setText(int viewId, String text) {
        ((TextView) getView(viewId)).setText(text);
    }

    /** 图片地址 (服务器相对路径或完整 URL) 显示到 SimpleDraweeView */
    public void setImageNewUrl(int viewId, String url) {
        ((SimpleDraweeView) getView(viewId)).setImageURI(Uri.parse(GeneralUtil.getRealUrl(url)));
    }

    /** "1" 为选中状态 */
    public void setpicselect(int viewId, String select) {
        getView(viewId).setSelected("1".equals(select));
    }

    public void setOnClickListener(int viewId, View.OnClickListener listener) {
        getView(viewId).setOnClickListener(listener);
    }

    /** 警情状态: "1" 寻找中, 其它为已结束 */
    public void setFollowText(int viewId, String status) {
        setText(viewId, "1".equals(status) ? "寻找中" : "已结束");
    }

    /** "1" 显示, 其它隐藏 */
    public void setImageVisiable(int viewId, String visible) {
        // INVISIBLE keeps the view's space in the layout, unlike GONE.
        getView(viewId).setVisibility("1".equals(visible) ? View.VISIBLE : View.INVISIBLE);
    }
}
