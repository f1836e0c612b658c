package com.cyrofen.cams.main.place;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrofen.cams.R;
import com.cyrofen.cams.ViewModel.PlaceOrderHomeViewModel;
import com.cyrofen.cams.model.LoadingFooter;

import java.util.List;

/**
 * 场地预约记录：每条可编辑、删除；最后一行是页脚
 */
public class PlaceOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OrderActionListener {
        void onItemClick(PlaceOrderHomeViewModel.PlaceOrderBean.QueryBean order);

        void onDelete(int position);

        void onEdit(int position);
    }

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;

    private List<PlaceOrderHomeViewModel.PlaceOrderBean.QueryBean> orders;
    public LoadingFooter loadingFooter = new LoadingFooter();
    private OrderActionListener listener;

    public PlaceOrderAdapter(List<PlaceOrderHomeViewModel.PlaceOrderBean.QueryBean> orders) {
        this.orders = orders;
    }

    public void setOrderActionListener(OrderActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return orders.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == orders.size() ? TYPE_FOOTER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_FOOTER) {
            return new FooterViewHolder(inflater.inflate(R.layout.item_loading_footer, parent, false));
        }
        return new OrderViewHolder(inflater.inflate(R.layout.item_place_order, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof FooterViewHolder) {
            loadingFooter.bindView(((FooterViewHolder) holder).footerTv);
            return;
        }
        OrderViewHolder orderHolder = (OrderViewHolder) holder;
        final PlaceOrderHomeViewModel.PlaceOrderBean.QueryBean order = orders.get(position);
        orderHolder.titleTv.setText(order.getTitle());
        orderHolder.placeTv.setText(order.getPlaceName());
        orderHolder.timeTv.setText(order.getStartTime() + " 至 " + order.getEndTime());
        orderHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(order);
                }
            }
        });
        orderHolder.editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEdit(position);
                }
            }
        });
        orderHolder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDelete(position);
                }
            }
        });
    }

    static class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView titleTv;
        TextView placeTv;
        TextView timeTv;
        View editBtn;
        View deleteBtn;

        OrderViewHolder(View itemView) {
            super(itemView);
            titleTv = itemView.findViewById(R.id.place_order_title_tv);
            placeTv = itemView.findViewById(R.id.place_order_place_tv);
            timeTv = itemView.findViewById(R.id.place_order_time_tv);
            editBtn = itemView.findViewById(R.id.place_order_edit_btn);
            deleteBtn = itemView.findViewById(R.id.place_order_delete_btn);
        }
    }

    static class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView footerTv;

        FooterViewHolder(View itemView) {
            super(itemView);
            footerTv = itemView.findViewById(R.id.footer_tv);
        }
    }
}
