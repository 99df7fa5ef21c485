/*
 * Shows one message's action name as a title above an embedded list of system messages, with a
 * back button. setMessage must be called before the view is built for the title to appear.
 * setNavUpListener supplies the handler for the back press, and both are plain fields rather than
 * fragment arguments. The list is a MessageListFragment placed in a child container once the view
 * exists.
 */
package com.tordavan.angellive;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordavan.angellive.model.Message;

public class MessageHistoryFragment extends Fragment {
    private Message mMessage;
    private OnNavUpClickListener mListener;

    public static MessageHistoryFragment newInstance() {
        MessageHistoryFragment fragment = new MessageHistoryFragment();

        return fragment;
    }

    public void setMessage(Message message) {
        mMessage = message;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_history, container, false);
        TextView textView = view.findViewById(R.id.title_text);
        // With no message set, the title keeps the layout's default text.
        if (mMessage != null) {
            textView.setText(mMessage.actionName);
        }
        ImageButton button = (ImageButton) view.findViewById(R.id.nav_up_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    mListener.onNavUpClick(MessageHistoryFragment.this);
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // No page size or number is given, so this list fetches unpaged.
        MessageListFragment mListFragment = MessageListFragment.newInstance(
                1,
                MessageListFragment.TYPE_SYSTEM
                );

        FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        // Uses replace rather than add, so a recreated view swaps in a fresh list instead of
        // stacking another one.
        transaction.replace(R.id.fragment_container_message, mListFragment);
        transaction.commit();
    }

    public void setNavUpListener(OnNavUpClickListener listener) {
        mListener = listener;
    }

    public interface OnNavUpClickListener {
        void onNavUpClick(Fragment fragment);
    }
}
