/*
 * Lists assets from a caller-owned list and adds one footer row after them, whose text comes from
 * the LoadingFooter model. On every bind, each asset row inflates one sub-view per issue into its
 * issues layout. Each sub-view wires an order button and a records button that report the issue
 * and an action code to the listener, while a tap on the row itself reports its position. The list
 * is held by reference, so callers change it and then notify the adapter; the item count is always
 * the list size plus one.
 */
package com.cyrofen.cams.main.asset;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrofen.cams.R;
import com.cyrofen.cams.ViewModel.AssetViewModel;
import com.cyrofen.cams.model.LoadingFooter;

import java.util.List;

/**
 * 资产列表：每个资产下列出各期活动，每期有"点单"和"点单记录"两个操作；最后一行是页脚
 */
public class AssetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface AssetActionListener {
        void onItemClick(int position);

        /**
         * actionType: 1 点单，2 点单记录
         */
        void onIssueAction(AssetViewModel.AssetBean.QueryBean.IssueQueryBean assetIssue, int actionType);
    }

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;

    private List<AssetViewModel.AssetBean.QueryBean> assets;
    public LoadingFooter footerModel = new LoadingFooter();
    private AssetActionListener actionListener;

    public AssetAdapter(List<AssetViewModel.AssetBean.QueryBean> assets) {
        this.assets = assets;
    }

    public void setActionListener(AssetActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Changes only the model; the footer row shows the new state the next time it is bound, so the
     * host notifies that row afterwards.
     */
    public void setFooterState(LoadingFooter.FooterState state) {
        footerModel.setState(state);
    }

    @Override
    public int getItemCount() {
        // Worked: 3 assets give 4 rows, positions 0 to 2 for the assets and 3 for the footer; an
        // empty list still shows the footer alone.
        return assets.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == assets.size() ? TYPE_FOOTER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_FOOTER) {
            return new FooterViewHolder(inflater.inflate(R.layout.item_loading_footer, parent, false));
        }
        return new AssetViewHolder(inflater.inflate(R.layout.item_asset, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The footer is recognised by its holder class, which matches the view type chosen in
        // getItemViewType.
        if (holder instanceof FooterViewHolder) {
            footerModel.bindView(((FooterViewHolder) holder).footerTv);
            return;
        }
        AssetViewHolder assetHolder = (AssetViewHolder) holder;
        AssetViewModel.AssetBean.QueryBean asset = assets.get(position);
        assetHolder.nameTv.setText(asset.getName());
        assetHolder.notesTv.setText(asset.getNotes());
        assetHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    // Reports the bound position, which indexes the same assets list the host
                    // passed in.
                    actionListener.onItemClick(position);
                }
            }
        });

        // Holders are reused, so old issue views are removed first; otherwise a recycled row would
        // keep the previous asset's issues alongside the new ones.
        assetHolder.issuesLayout.removeAllViews();
        // An asset with no issue list shows only its name and notes.
        if (asset.getIssues() == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(assetHolder.itemView.getContext());
        for (final AssetViewModel.AssetBean.QueryBean.IssueQueryBean issue : asset.getIssues()) {
            View issueView = inflater.inflate(R.layout.item_asset_issue, assetHolder.issuesLayout, false);
            ((TextView) issueView.findViewById(R.id.issue_name_tv)).setText(issue.getName());
            ((TextView) issueView.findViewById(R.id.issue_type_tv)).setText(issue.getOrderType() == 1 ? "按需预约" : "点赞抢单");
            // The type label uses one text for orderType 1 and the other text for every other
            // value.
            Button orderBtn = issueView.findViewById(R.id.issue_order_btn);
            // With no orders by the user in this issue the button shows the plain order label;
            // otherwise it shows the count, so 2 orders give the label ending in (2).
            orderBtn.setText(issue.getUserOrderCount() == 0 ? "点单" : "我的点单(" + issue.getUserOrderCount() + ")");
            orderBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        // The issue object itself is passed, so the host does not need to look it
                        // up by position.
                        actionListener.onIssueAction(issue, 1);
                    }
                }
            });
            issueView.findViewById(R.id.issue_records_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onIssueAction(issue, 2);
                    }
                }
            });
            assetHolder.issuesLayout.addView(issueView);
        }
    }

    static class AssetViewHolder extends RecyclerView.ViewHolder {
        TextView nameTv;
        TextView notesTv;
        LinearLayout issuesLayout;

        AssetViewHolder(View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.asset_name_tv);
            notesTv = itemView.findViewById(R.id.asset_notes_tv);
            issuesLayout = itemView.findViewById(R.id.issues_layout);
        }
    }

    /**
     * Package-visible so AssetIssueOrderAdapter reuses it for its own footer row.
     */
    static class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView footerTv;

        FooterViewHolder(View itemView) {
            super(itemView);
            footerTv = itemView.findViewById(R.id.footer_tv);
        }
    }
}
