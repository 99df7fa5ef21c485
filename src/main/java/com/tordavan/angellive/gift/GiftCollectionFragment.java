/*
 * Dialog that shows a received-gift list. onCreateView inflates the layout and binds the views.
 * onViewCreated then parses the argument into GiftData items and hands them to a
 * GiftCollectionAdapter in a vertical list. The quit button closes the dialog.
 */
package com.tordavan.angellive.gift;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordavan.angellive.R;
import com.tordavan.angellive.model.GiftData;
import com.tordavan.angellive.utils.GsonUtils;

import java.util.List;

/**
 * Host's panel of the gifts received in this broadcast. LiveHostFragment passes them as JSON under
 * GIFT_LIST_DATA.
 */
public class GiftCollectionFragment extends DialogFragment {

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gift_collection, container, false);
        // Binding here fills recyclerView before onViewCreated uses it; until then the field is
        // null.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment must be created with arguments, or getArguments() is null and this line
        // throws.
        List<GiftData> giftDataList = GsonUtils.fromJsonArrays(getArguments().getString("GIFT_LIST_DATA"), GiftData.class);

        GiftCollectionAdapter adapter = new GiftCollectionAdapter();
        // A RecyclerView lays out nothing without a layout manager, so it is set before the data
        // arrives.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        adapter.setNewData(giftDataList);
    }

    @OnClick(R.id.quit)
    void onQuitClick() {
        dismiss();
    }
}
