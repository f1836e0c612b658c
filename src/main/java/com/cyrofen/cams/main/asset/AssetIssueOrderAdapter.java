/*
 * Lists the orders of one issue from a caller-owned list in which a null entry stands for the vote
 * header, followed by one footer row driven by a LoadingFooter model. The view type comes from the
 * entry itself: null gives the header, any other entry an order row, and the position after the
 * list the footer. Vote buttons appear only once setVoteModel has supplied a non-null model. Place
 * and vote taps report the adapter position, which counts the header if one is present. The
 * setters only store values, so the host notifies the adapter afterwards for rows to change.
 */
package com.cyrofen.cams.main.asset;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyrofen.cams.R;
import com.cyrofen.cams.ViewModel.AssetIssueOrderListViewModel;
import com.cyrofen.cams.model.LoadingFooter;
import com.cyrofen.cams.util.DateUtil;

import java.util.List;

/**
 * 一期活动的点单列表；投票活动时第 0 个元素为 null，显示为投票表头；最后一行是页脚
 */
public class AssetIssueOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemActionListener {
        void onVoteClick(int position);

        void onPlaceClick(int position);
    }

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_FOOTER = 2;

    /**
     * May contain a null header entry; every index used here, including those reported to the
     * listener, is into this same list.
     */
    private List<AssetIssueOrderListViewModel.AssetIssueOrderBean.QueryBean> orders;
    public LoadingFooter footer = new LoadingFooter();
    /**
     * Non-null marks a vote issue: it makes vote buttons visible and supplies the header's start
     * date.
     */
    private AssetIssueOrderListViewModel.AssetIssueOrderBean.VoteModelBean voteModel;
    private OnItemActionListener listener;

    public AssetIssueOrderAdapter(List<AssetIssueOrderListViewModel.AssetIssueOrderBean.QueryBean> orders) {
        this.orders = orders;
    }

    public void setVoteModel(AssetIssueOrderListViewModel.AssetIssueOrderBean.VoteModelBean voteModel) {
        this.voteModel = voteModel;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Worked: a header plus 2 orders make 3 entries and 4 rows, with the header at 0, orders
        // at 1 and 2, and the footer at 3.
        return orders.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == orders.size()) {
            return TYPE_FOOTER;
        }
        // This check comes after the footer test because orders.get(orders.size()) would be out of
        // range.
        return orders.get(position) == null ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_FOOTER) {
            // The footer holder and layout are shared with AssetAdapter, so both lists bind their
            // footer the same way.
            return new AssetAdapter.FooterViewHolder(inflater.inflate(R.layout.item_loading_footer, parent, false));
        }
        if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(inflater.inflate(R.layout.item_asset_issue_order_header, parent, false));
        }
        return new OrderViewHolder(inflater.inflate(R.layout.item_asset_issue_order, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof AssetAdapter.FooterViewHolder) {
            footer.bindView(((AssetAdapter.FooterViewHolder) holder).footerTv);
            return;
        }
        if (holder instanceof HeaderViewHolder) {
            String text = "投票活动";
            // The header shows a start time only for a vote model with a positive start date;
            // otherwise it keeps the fixed title.
            if (voteModel != null && voteModel.getStartDate() > 0) {
                text = "投票开始于 " + DateUtil.format(voteModel.getStartDate(), "yyyy-MM-dd HH:mm");
            }
            ((HeaderViewHolder) holder).titleTv.setText(text);
            return;
        }
        OrderViewHolder orderHolder = (OrderViewHolder) holder;
        AssetIssueOrderListViewModel.AssetIssueOrderBean.QueryBean order = orders.get(position);
        orderHolder.placeTv.setText(order.getPlaceName());
        // Both ends are formatted as yyyy-MM-dd HH:mm and joined by a separator.
        orderHolder.timeTv.setText(DateUtil.format(order.getStartTime(), "yyyy-MM-dd HH:mm")
                + " 至 " + DateUtil.format(order.getEndTime(), "yyyy-MM-dd HH:mm"));
        orderHolder.reasonTv.setText(order.getReason());
        orderHolder.voteCountTv.setText(order.getVoteCount() + "票");
        orderHolder.placeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // This is the adapter position, so with a header at 0 the first order reports
                    // 1; the host indexes the same list with it.
                    listener.onPlaceClick(position);
                }
            }
        });
        // 只有投票活动可以投票
        orderHolder.voteBtn.setVisibility(voteModel != null ? View.VISIBLE : View.GONE);
        orderHolder.voteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onVoteClick(position);
                }
            }
        });
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleTv;

        HeaderViewHolder(View itemView) {
            super(itemView);
            titleTv = itemView.findViewById(R.id.vote_title_tv);
        }
    }

    static class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView placeTv;
        TextView timeTv;
        TextView reasonTv;
        TextView voteCountTv;
        Button voteBtn;

        OrderViewHolder(View itemView) {
            super(itemView);
            placeTv = itemView.findViewById(R.id.order_place_tv);
            timeTv = itemView.findViewById(R.id.order_time_tv);
            reasonTv = itemView.findViewById(R.id.order_reason_tv);
            voteCountTv = itemView.findViewById(R.id.order_vote_count_tv);
            voteBtn = itemView.findViewById(R.id.order_vote_btn);
        }
    }
}
