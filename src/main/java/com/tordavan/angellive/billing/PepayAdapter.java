/*
 * Lists Product entries as selectable cards and tracks a single chosen position. Each
 * RowViewHolder reports taps back through onButtonClicked. That method moves the selection and
 * rebinds both the old and the new row, so only the chosen card is drawn as selected.
 * getSelectedProduct then returns the product at that position, or null before any tap.
 */
package com.tordavan.angellive.billing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.tordavan.angellive.Logger;
import com.tordavan.angellive.R;
import com.tordavan.angellive.model.Product;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PepayAdapter extends RecyclerView.Adapter<RowViewHolder>
                             implements RowViewHolder.OnButtonClickListener {

    private static final String TAG = PepayAdapter.class.getSimpleName();

    /**
     * Starts empty, so getItemCount is 0 until updateData supplies products.
     */
    private List<Product> mListData = Collections.emptyList();

    /**
     * -1 means no row is selected.
     */
    private int mClickedPos = -1;

    public void updateData(Product[] products) {
        if (products == null || products.length == 0) {
            mListData = Collections.emptyList();
        } else {
            // Arrays.asList wraps the given array without copying it and gives a fixed-size list.
            mListData = Arrays.asList(products);
        }
        notifyDataSetChanged();
    }

    /**
     * A position out of range is logged and turns into null instead of throwing, which
     * onBindViewHolder checks for.
     */
    public Product getProduct(int position) {
        try {
            return mListData.get(position);
        } catch (IndexOutOfBoundsException e) {
            Logger.e(TAG, e.getMessage());
        }
        return null;
    }

    public Product getSelectedProduct() {
        if (mClickedPos < 0)
            return null;
        return mListData.get(mClickedPos);
    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sku_details_row, parent, false);
        return new RowViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(RowViewHolder viewHolder, int position) {
        Product product = getProduct(position);
        if (product != null) {
            Context context = viewHolder.title.getContext();
            viewHolder.title.setText(context.getString(R.string.billing_item_title, product.points));
            viewHolder.price.setText(context.getString(R.string.billing_item_price, product.price));

            // Both true and false are set, so a recycled view does not keep the selected look from
            // another position.
            viewHolder.contentLayout.setSelected(position == mClickedPos);
        }
    }

    @Override
    public int getItemCount() {
        return mListData.size();
    }

    @Override
    public void onButtonClicked(int position) {
        // The previous position is kept so that row can be redrawn as unselected. Tapping row 2
        // and then row 5 rebinds row 2, then row 5. Tapping the same row rebinds it twice.
        int preClickedPos = mClickedPos;
        mClickedPos = position;

        if (preClickedPos >= 0)
            notifyItemChanged(preClickedPos);

        // The holder passes getAdapterPosition, which is -1 while a row has no position. In that
        // case the selection is cleared and this guard skips the notify.
        if (mClickedPos >= 0)
            notifyItemChanged(mClickedPos);
    }
}
