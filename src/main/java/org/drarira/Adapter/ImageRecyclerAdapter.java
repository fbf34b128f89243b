/*
 * Shows image paths in a RecyclerView, optionally led by a single header view at adapter position
 * 0. getHeaderCount feeds both getItemCount and getItemViewType, so setting or clearing the header
 * shifts every image row by one. Header holders wrap an empty FrameLayout, and onBindViewHolder
 * moves the one header view into whichever frame is being bound. Every other row goes to the base
 * class, whose displayContents hook here loads a remote URL or a local file into a
 * SimpleDraweeView.
 */
package org.drarira.Adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import org.drarira.warning.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 图片列表: 可在最前面放一个"添加图片"头; 项为本地路径或 http 地址.
 * 有头时数量为图片数 + 1, 点击回调的 position 为图片列表中的下标 (不计头).
 */
public class ImageRecyclerAdapter extends BaseRecyclerAdapter<String> {

    /**
     * Image rows report type 0, so any other value marks the header, which is the only row of this
     * type.
     */
    private static final int TYPE_HEADER = 1;
    private View mHeaderView;

    public ImageRecyclerAdapter(Context context, int layoutResId, ArrayList<String> paths) {
        super(context, layoutResId, paths);
    }

    /**
     * Replaces any earlier header. A full notifyDataSetChanged is used because both the item count
     * and the type of every row change together.
     */
    public void addHeaderView(View headerView) {
        mHeaderView = headerView;
        notifyDataSetChanged();
    }

    public void removeHeader() {
        mHeaderView = null;
        notifyDataSetChanged();
    }

    /** 从图片列表 (调用方的列表) 中删除第 position 张 */
    public void removeData(int position) {
        // position is an index into mData, not an adapter position, so callers must not add the
        // header offset. An index out of range throws IndexOutOfBoundsException from the list.
        mData.remove(position);
        notifyDataSetChanged();
    }

    @Override
    protected int getHeaderCount() {
        return mHeaderView == null ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return mData.size() + getHeaderCount();
    }

    @Override
    public int getItemViewType(int position) {
        // With a header, position 0 is the header and images start at 1. Without one,
        // getHeaderCount is 0 and no position is below it.
        return position < getHeaderCount() ? TYPE_HEADER : 0;
    }

    @Override
    public BaseViewHolderHelper onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // The holder gets a bare frame instead of an inflated layout because the header view
            // itself is supplied at bind time.
            return new BaseViewHolderHelper(new FrameLayout(mContext));
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(BaseViewHolderHelper holder, int position) {
        if (getItemViewType(position) != TYPE_HEADER) {
            super.onBindViewHolder(holder, position);
            return;
        }
        // the one header view moves into whichever holder shows it
        FrameLayout frame = (FrameLayout) holder.itemView;
        // A View can have only one parent. If the header already sits in this frame nothing is
        // done; if it sits in another frame, it is detached from there before being added here.
        if (mHeaderView.getParent() != frame) {
            if (mHeaderView.getParent() != null) {
                ((ViewGroup) mHeaderView.getParent()).removeView(mHeaderView);
            }
            frame.addView(mHeaderView);
        }
    }

    @Override
    protected void displayContents(BaseViewHolderHelper holder, String path) {
        Uri uri = path.startsWith("http://") || path.startsWith("https://") ? Uri.parse(path) : Uri.fromFile(new File(path));
        ((SimpleDraweeView) holder.getView(R.id.pic_item_image)).setImageURI(uri);
    }
}
