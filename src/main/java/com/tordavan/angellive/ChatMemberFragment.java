/*
 * Shows the host's name and picture and a five-column grid of the room's members, all taken from
 * the fragment's arguments, and removes itself when close is tapped. newInstance sets no
 * arguments, so the caller has to supply the bundle before the view is created.
 */
package com.tordavan.angellive;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.tordavan.angellive.adapter.ChatMemberAdapter;
import com.tordavan.angellive.model.ChatMemberModel;

import java.util.ArrayList;

/**
 * Member list laid over the live room. LiveFragment passes the members (MEMBER_DATA) and the
 * host's name and picture (MASTER_NAME, MASTER_PIC); close removes the fragment.
 */
public class ChatMemberFragment extends Fragment {

    private static final int SPAN_COUNT = 5;

    public static ChatMemberFragment newInstance() {
        return new ChatMemberFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_member, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // getArguments is used without a null check, and the list is passed to the adapter as
        // read.
        ArrayList<ChatMemberModel> members = args.getParcelableArrayList("MEMBER_DATA");

        TextView masterName = view.findViewById(R.id.nickname_text);
        masterName.setText(args.getString("MASTER_NAME"));
        ImageView masterPic = view.findViewById(R.id.host_avatar_img);
        // Glide ties the load to this fragment's lifecycle and shows the placeholder until the
        // picture arrives.
        Glide.with(this).load(args.getString("MASTER_PIC"))
                .apply(RequestOptions.placeholderOf(R.drawable.live_personal_photo))
                .into(masterPic);

        RecyclerView memberList = view.findViewById(R.id.recycler_view);
        memberList.setLayoutManager(new GridLayoutManager(getContext(), SPAN_COUNT));
        ChatMemberAdapter adapter = new ChatMemberAdapter();
        memberList.setAdapter(adapter);
        // The adapter is attached first and is then given the list.
        adapter.setNewData(members);

        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment is removed through its own fragment manager, and commit runs the
                // transaction asynchronously.
                getFragmentManager().beginTransaction()
                        .remove(ChatMemberFragment.this)
                        .commit();
            }
        });
    }
}
