/*
 * Generic RecyclerView adapter. onCreateViewHolder inflates one layout for every row.
 * onBindViewHolder passes the matching data item to the subclass's displayContents and installs
 * click and long-click listeners that report a data index. getHeaderCount shifts the adapter
 * position to a data index and is 0 here. A subclass returning more than 0 must also change
 * getItemCount and header binding, since position 0 would otherwise map to index -1.
 */
package org.drarira.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * RecyclerView 通用 adapter: 每项用 layoutResId 布局, 由子类 displayContents 填充; 列表按引用持有
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseViewHolderHelper> {

    protected Context mContext;
    protected int mLayoutResId;
    protected List<T> mData;
    protected OnItemClickLitener mOnItemClickLitener;

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public BaseRecyclerAdapter(Context context, int layoutResId, List<T> data) {
        mContext = context;
        mLayoutResId = layoutResId;
        // The list is kept by reference, so changes to it reach the screen only after a notify
        // call.
        mData = data;
    }

    public void setmOnItemClickListener(OnItemClickLitener listener) {
        mOnItemClickLitener = listener;
    }

    protected abstract void displayContents(BaseViewHolderHelper holder, T itemData);

    /** 列表前面不属于数据的项数 (如"添加"头) */
    protected int getHeaderCount() {
        return 0;
    }

    @Override
    public BaseViewHolderHelper onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BaseViewHolderHelper(LayoutInflater.from(mContext).inflate(mLayoutResId, parent, false));
    }

    /** 点击回调的 position 为数据列表中的下标 */
    @Override
    public void onBindViewHolder(final BaseViewHolderHelper holder, int position) {
        // Example: with one header, adapter position 3 binds mData.get(2).
        displayContents(holder, mData.get(position - getHeaderCount()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickLitener != null) {
                    // The position is read at click time through getAdapterPosition, so it follows
                    // items that have moved since binding. While the holder is detached this
                    // returns NO_POSITION (-1), which gives a negative index.
                    mOnItemClickLitener.onItemClick(v, holder.getAdapterPosition() - getHeaderCount());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnItemClickLitener != null) {
                    mOnItemClickLitener.onItemLongClick(v, holder.getAdapterPosition() - getHeaderCount());
                }
                // Returning true consumes the long press, so no click fires after it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts data items only; no header rows are added.
        return mData.size();
    }
}
