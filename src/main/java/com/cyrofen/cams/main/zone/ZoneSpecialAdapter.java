package com.cyrofen.cams.main.zone;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrofen.cams.R;
import com.cyrofen.cams.model.response.zone.ZoneSpecialModel;

import java.util.List;

/**
 * 专题列表：标题和更新数
 */
public class ZoneSpecialAdapter extends RecyclerView.Adapter<ZoneSpecialAdapter.ViewHolder> {
    private List<ZoneSpecialModel.QueryBean> list;
    private OnItemClickListener onItemClickListener;

    public ZoneSpecialAdapter(List<ZoneSpecialModel.QueryBean> list) {
        this.list = list;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_zone_special, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ZoneSpecialModel.QueryBean item = list.get(position);
        holder.titleView.setText(item.getTitle());
        if (item.getUpdateCount() > 0) {
            holder.countView.setText(String.valueOf(item.getUpdateCount()));
            holder.countView.setVisibility(View.VISIBLE);
        } else {
            holder.countView.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView countView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title_tv);
            countView = itemView.findViewById(R.id.count_tv);
        }
    }
}
