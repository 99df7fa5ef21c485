/*
 * Runs the client side of a stone, paper and scissors match played over a socket. Incoming events
 * arrive through dispatchSocketEvent, which updates the current game id and opens one of three
 * nested dialog fragments. Choices made in those dialogs go back out as Action objects through
 * sendAction to the callback given to setSocketCallback. The dialogs need an activity bound with
 * bindActivity; before that, or after unbindActivity, each show method returns without showing
 * anything. mGameId is the shared state: events write it, and each dialog action reads it at the
 * moment a button is pressed or a countdown ends.
 */
package com.tordavan.angellive;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.tordavan.angellive.socket.Action;
import com.tordavan.angellive.socket.Event;
import com.tordavan.angellive.socket.SocketHandler;
import com.tordavan.angellive.utils.UiUtils;

import java.lang.ref.WeakReference;

public class MoraGameController {
    private static final String TAG = MoraGameController.class.getSimpleName();
    /**
     * Strings sent in the "mora" data field of a play action, one per hand.
     */
    public static final String GAME_STONE = "STONE";
    public static final String GAME_PAPER = "PAPER";
    public static final String GAME_SCISSORS = "SISSORS";
    /**
     * Outcome strings compared against the "outcome" field of GAME_MORA_OUTCOME in showResult.
     * GAME_REJECT is passed locally when an invite is rejected and maps to the busy result.
     */
    public static final String GAME_VICTORY = "VICTORY";
    public static final String GAME_TIE = "TIE";
    public static final String GAME_LOSE = "LOSE";
    public static final String GAME_REJECT = "REJECT";

    /**
     * Only GAME_INVITE events whose gameType equals this value are handled; invites for any other
     * type are ignored.
     */
    public static final String GAME_TYPE_MORA = "MORA";

    /**
     * Id of the current game. It is set by invite, play and new-game events and cleared to an
     * empty string on cancel or on exit. Dialog listeners read it when they fire, so a later event
     * changes the id that a pending button will send.
     */
    String mGameId;
    /**
     * The open invite dialog, or null; kept so that reject, cancel and join events can close it.
     */
    InviteDialog mInviteDialog;
    /**
     * Starts as an empty reference so get() returns null before bindActivity, which turns the show
     * methods into no-ops instead of failures.
     */
    WeakReference<FragmentActivity> mActivity = new WeakReference<>(null);

    /**
     * Outlet for both outgoing actions and log messages; while it is null both are dropped.
     */
    SocketHandler.SocketCallback mCallback;

    /**
     * Held weakly so the controller does not keep a destroyed activity alive; bind again after the
     * activity is recreated, or dialogs stop appearing.
     */
    public void bindActivity(FragmentActivity activity) {
        mActivity = new WeakReference<>(activity);
    }

    public void unbindActivity() {
        mActivity.clear();
    }

    public void setSocketCallback(SocketHandler.SocketCallback callback) {
        mCallback = callback;
    }

    /**
     * handle socket event when receive
     */
    public void dispatchSocketEvent(Event event) {
        String eventName = event.getEvent();
        // Each branch matches one server event name; unknown names fall through and are ignored.
        if ("GAME_INVITE".equals(eventName)) {
            // A non-MORA invite, or one with no gameType, returns before the stored game id is
            // touched.
            if (!GAME_TYPE_MORA.equals(event.getData("gameType"))) {
                return;
            }

            Logger.d(TAG, "Receive mora game invite");
            mGameId = (String) event.getData("gameId");
            String content = (String) event.getData("content");
            // Being invited opens the dialog in host mode, which shows the content text with
            // accept and reject buttons.
            showInvitation(InviteDialog.MODE_HOST, content);

        } else if ("GAME_MORA_PAPER_SISSORS_STONE".equals(eventName)) {
            Logger.d(TAG, "Play mora");
            mGameId = (String) event.getData("gameId");
            // The hand picker opens, and its choices carry the id just stored.
            playMora();

        } else if ("GAME_MORA_OUTCOME".equals(eventName)) {
            Logger.d(TAG, "game out come");
            String outcome = (String) event.getData("outcome");
            showResult(outcome);
        } else if ("GAME_MORA_NEW".equals(eventName)) {
            Logger.d(TAG, "new mora game, " + event.getData("gameId"));
            // Only records the id and shows nothing, so a waiting dialog opened by sendInvitation
            // stays open.
            mGameId = (String) event.getData("gameId");

        } else if ("GAME_INVITE_REJECT".equals(eventName)) {
            Logger.d(TAG, "reject game, " + event.getData("gameId"));
            // Reacts only when the rejection names the current game and an invite dialog is still
            // open; the dialog is then swapped for the busy result. Example: with current id "g1",
            // a reject for "g2" does nothing.
            if (!TextUtils.isEmpty(mGameId) && mGameId.equals(event.getData("gameId"))) {
                if (mInviteDialog != null) {
                    mInviteDialog.dismissAllowingStateLoss();
                    showResult(GAME_REJECT);
                    mInviteDialog = null;
                }
            }
        } else if ("GAME_INVITE_CANCEL".equals(eventName)) {
            Logger.d(TAG, "cancel game, " + event.getData("gameId"));
            // Only a host-mode dialog is closed, so the player's own waiting dialog survives a
            // cancel. The id is cleared whatever game the event names.
            if (mInviteDialog != null && mInviteDialog.getMode() == InviteDialog.MODE_HOST) {
                mInviteDialog.dismissAllowingStateLoss();
                mInviteDialog = null;
            }
            mGameId = "";
        } else if ("GAME_EXITED".equals(eventName)) {
            Logger.d(TAG, "game exited, " + event.getData("gameId"));
            // An exit for another game leaves the current id in place.
            if (!TextUtils.isEmpty(mGameId) && mGameId.equals(event.getData("gameId"))) {
                mGameId = "";
            }

        } else if ("GAME_JOIN".equals(eventName)) {
            Logger.d(TAG, "game in, " + event.getData("gameId"));
            // A join closes only a client-mode (waiting) dialog, but the reference is dropped in
            // either mode.
            if (mInviteDialog != null && mInviteDialog.getMode() == InviteDialog.MODE_CLIENT) {
                mInviteDialog.dismissAllowingStateLoss();
            }
            mInviteDialog = null;

        }
    }

    /**
     * send a mora game invitation
     */
    public void sendInvitation() {
        Logger.d(TAG, "send mora game invitation");
        // Asks for a new game and at once opens the waiting dialog. mGameId is not set here;
        // GAME_MORA_NEW is the event that stores it.
        Action action = new Action("NEW_GAME_MORA");
        sendAction(action);
        showInvitation(InviteDialog.MODE_CLIENT, "");
    }

    /**
     * Show the invite dialog
     * @param mode  MODE_HOST when you are invited, MODE_CLIENT when you send the invitation
     * @param content message shown to the invited side
     */
    public void showInvitation(int mode, String content) {
        // With no bound activity nothing is shown, and mInviteDialog keeps its previous value.
        FragmentActivity activity = mActivity.get();
        if (activity == null) {
            return;
        }
        Bundle args = new Bundle(2);
        args.putString(InviteDialog.BUNDLE_MESSAGE, content) ;
        args.putInt(InviteDialog.BUNDLE_MODE, mode);

        // Replaces any earlier reference, so later socket events act only on this newest dialog.
        mInviteDialog = new InviteDialog();
        mInviteDialog.setArguments(args);
        // Each callback builds an action naming the current mGameId and uses the hash of the
        // action name as its request id. Every request of one kind therefore carries the same id.
        mInviteDialog.setInviteListener(new InviteDialog.InviteListener(){
            @Override
            public void onJoinGame() {
                Logger.d(TAG, "onJoinGame");
                Action action = new Action();
                action.setAction("IN_GAME");
                action.putData("gameId", mGameId);
                action.setRequestId("IN_GAME".hashCode());
                sendAction(action);
            }

            @Override
            public void onRejectGame() {
                Logger.d(TAG, "onRejectGame");
                Action action = new Action();
                action.setAction("REJECT_GAME_INVITE");
                action.putData("gameId", mGameId);
                action.setRequestId("REJECT_GAME_INVITE".hashCode());
                sendAction(action);
            }

            @Override
            public void onCancel() {
                Logger.d(TAG, "onCancel");
                Action action = new Action();
                action.setAction("LEAVE_GAME");
                action.putData("gameId", mGameId);
                action.setRequestId("LEAVE_GAME".hashCode());
                sendAction(action);
            }
        });
        UiUtils.showSingleDialogFrag(activity.getSupportFragmentManager(), mInviteDialog);
    }

    /**
     * When game is match
     */
    public void playMora() {
        FragmentActivity activity = mActivity.get();
        if (activity == null) {
            return;
        }

        // A fresh picker is made for each play event. Its listener fires at most once, because the
        // dialog drops it after the first click or after the countdown.
        PlayDialog moraDialog = new PlayDialog();
        moraDialog.setPlayListener(new PlayDialog.PlayListener() {
            @Override
            public void onScissors() {
                Logger.d(TAG, "onScissors");
                Action action = new Action();
                // All three hand choices share this action name and request id and differ only in
                // the "mora" value.
                action.setAction("GAME_MORA_PAPER_SISSORS_STONE");
                action.putData("gameId", mGameId);
                action.putData("mora", GAME_SCISSORS);
                action.setRequestId("GAME_MORA_PAPER_SISSORS_STONE".hashCode());
                sendAction(action);
            }

            @Override
            public void onStone() {
                Logger.d(TAG, "onStone");

                Action action = new Action();
                action.setAction("GAME_MORA_PAPER_SISSORS_STONE");
                action.putData("gameId", mGameId);
                action.putData("mora", GAME_STONE);
                action.setRequestId("GAME_MORA_PAPER_SISSORS_STONE".hashCode());
                sendAction(action);
            }

            @Override
            public void onPaper() {
                Logger.d(TAG, "onPaper");
                Action action = new Action();
                action.setAction("GAME_MORA_PAPER_SISSORS_STONE");
                action.putData("gameId", mGameId);
                action.putData("mora", GAME_PAPER);
                action.setRequestId("GAME_MORA_PAPER_SISSORS_STONE".hashCode());
                sendAction(action);
            }

            @Override
            public void onCancel() {
                Logger.d(TAG, "onCancel");
                Action action = new Action();
                action.setAction("LEAVE_GAME");
                action.putData("gameId", mGameId);
                action.setRequestId("LEAVE_GAME".hashCode());
                sendAction(action);
            }
        });
        UiUtils.showSingleDialogFrag(activity.getSupportFragmentManager(), moraDialog);
    }

    /**
     * Game out come
     * @param outcome outcome sent by the server
     */
    public void showResult(String outcome) {
        FragmentActivity activity = mActivity.get();
        if (activity == null) {
            return;
        }

        // Maps the server outcome to a ResultDialog code. Example: GAME_REJECT becomes
        // RESULT_BUSY, so a declined invite shows the busy picture.
        int result;
        if (GAME_VICTORY.equals(outcome)) {
            result = ResultDialog.RESULT_VICTORY;
        } else if (GAME_TIE.equals(outcome)) {
            result = ResultDialog.RESULT_TIE;
        } else if (GAME_LOSE.equals(outcome)) {
            result = ResultDialog.RESULT_LOSE;
        } else if (GAME_REJECT.equals(outcome)) {
            result = ResultDialog.RESULT_BUSY;
        } else {
            result = ResultDialog.RESULT_VICTORY;
        }

        // The code travels in the fragment arguments and is read back in ResultDialog.onCreate.
        Bundle args = new Bundle(1);
        args.putInt(ResultDialog.BUNDLE_RESULT, result);
        ResultDialog dialog = new ResultDialog();
        dialog.setArguments(args);

        UiUtils.showSingleDialogFrag(activity.getSupportFragmentManager(), dialog);
    }

    public void printMessage(String msg) {
        // Forwards text to the callback and does nothing when none is set.
        if (mCallback != null) {
            mCallback.onMessage(msg);
        }
    }

    public void sendAction(Action action) {
        // The single way actions leave this controller; each dialog callback and sendInvitation
        // end here.
        if (mCallback != null) {
            mCallback.onSendSocketAction(action);
        }
    }

    /**
     * Shows one outcome picture and text, then closes itself after five seconds.
     */
    public static class ResultDialog extends DialogFragment {
        public static final String BUNDLE_RESULT = "bundle_result";

        /**
         * Codes stored under BUNDLE_RESULT. A missing argument leaves mResult at 0, which is
         * RESULT_TIE.
         */
        public static final int RESULT_TIE = 0;
        public static final int RESULT_VICTORY = 1;
        public static final int RESULT_LOSE = -1;
        public static final int RESULT_BUSY = -2;
        int mResult;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            if (args != null) {
                mResult = args.getInt(BUNDLE_RESULT);
            }
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_mora_result, container, false);
            ImageView resultImage = v.findViewById(R.id.mora_image);

            TextView resultText = v.findViewById(R.id.result_text);
            // The outcome's picture and words.
            if (mResult == RESULT_VICTORY) {
                resultImage.setImageResource(R.drawable.mora_victory);
                resultText.setText(R.string.mora_victory);
            } else if (mResult == RESULT_LOSE) {
                resultImage.setImageResource(R.drawable.mora_lose);
                resultText.setText(R.string.mora_lose);
            } else if (mResult == RESULT_BUSY) {
                resultImage.setImageResource(R.drawable.mora_busy);
                resultText.setText(R.string.mora_busy);
            } else {
                // Any code other than the three above, tie included, ends up here.
                resultImage.setImageResource(R.drawable.mora_tie);
                resultText.setText(R.string.mora_tie);
            }

            // The dismiss is posted on the root view, so it runs on the UI thread 5000 ms later.
            // The state-loss variant lets it close even after the activity has saved its state.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ResultDialog.this.dismissAllowingStateLoss();
                }
            }, 5000);
            return v;
        }

        @Override
        public void onStart() {
            super.onStart();
            // A colour of 0 is fully transparent, so only the inflated layout shows, not the
            // default dialog frame.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
    }

    /**
     * Invite prompt with two faces, both closed by an 11-second countdown: host mode is for the
     * invited player, and client mode is for the player waiting on an answer.
     */
    public static class InviteDialog extends DialogFragment {
        public static final String BUNDLE_MESSAGE = "bundle_message";
        public static final String BUNDLE_MODE = "bundle_mode";
        /**
         * Mode values; a missing mode argument falls back to MODE_CLIENT.
         */
        public static final int MODE_HOST = 1;
        public static final int MODE_CLIENT = 0;

        int mMode;
        String mMsg;
        private InviteListener mListener;
        TextView mCdText;

        public int getMode() {
            return mMode;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            if (args != null) {
                mMsg = args.getString(BUNDLE_MESSAGE);
                mMode = args.getInt(BUNDLE_MODE, MODE_CLIENT);
            } else {
                mMode = MODE_CLIENT;
            }
            // Back presses and outside touches cannot close it. It ends only through a button, the
            // countdown or the controller.
            setCancelable(false);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_mora_invite, container, false);

            TextView requestText = v.findViewById(R.id.request_text);
            requestText.setText(mMsg);
            // INVISIBLE rather than GONE keeps the space of hidden views, so both modes lay out at
            // the same size.
            requestText.setVisibility(mMode == MODE_HOST? View.VISIBLE : View.INVISIBLE);

            ImageButton yesButton = v.findViewById(R.id.yes_btn);
            yesButton.setOnClickListener(mBtnClickListener);
            yesButton.setVisibility(mMode == MODE_HOST? View.VISIBLE : View.INVISIBLE);

            ImageButton noButton = v.findViewById(R.id.no_btn);
            noButton.setOnClickListener(mBtnClickListener);
            noButton.setVisibility(mMode == MODE_HOST? View.VISIBLE : View.INVISIBLE);

            TextView waitingText = v.findViewById(R.id.waiting_text);
            waitingText.setVisibility(mMode == MODE_CLIENT? View.VISIBLE : View.INVISIBLE);

            ImageButton closeButton = v.findViewById(R.id.close_btn);
            closeButton.setOnClickListener(mBtnClickListener);
            closeButton.setVisibility(mMode == MODE_CLIENT? View.VISIBLE : View.INVISIBLE);
            mCdText = v.findViewById(R.id.cd_text);

            // Runs 11 seconds, ticking each second. The tick text uses whole seconds by integer
            // division: 7400 ms left shows 7.
            new CountDownTimer(11000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Once the fragment is detached the timer stops itself, since getString needs
                    // an attached fragment.
                    if (getHost() == null) {
                        cancel();
                        return;
                    }
                    mCdText.setText(getString(R.string.count_down_sec, millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    // Timing out counts as an answer: the invited side rejects, and the inviting
                    // side leaves the game.
                    if (mListener != null) {
                        if (mMode == MODE_HOST) {
                            mListener.onRejectGame();
                        } else {
                            mListener.onCancel();
                        }
                    }
                    // Cleared before dismissing so that a late click cannot send a second action.
                    mListener = null;
                    dismissAllowingStateLoss();
                }
            }.start();
            return v;
        }

        @Override
        public void onStart() {
            super.onStart();
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Dropping the listener on any dismissal, including one made by the controller, means
            // the timer's onFinish sends nothing for a dialog that is already closed.
            mListener = null;
        }

        public void setInviteListener(InviteListener listener) {
            mListener = listener;
        }

        /**
         * Shared by all three buttons. After one click the listener is cleared, so any later click
         * or the timer sends nothing. An unrecognised id sends nothing but still closes the
         * dialog.
         */
        View.OnClickListener mBtnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    switch (v.getId()) {
                        case R.id.yes_btn:
                            mListener.onJoinGame();
                            break;
                        case R.id.no_btn:
                            mListener.onRejectGame();
                            break;
                        case R.id.close_btn:
                            mListener.onCancel();
                            break;
                    }
                }
                mListener = null;
                dismiss();
            }
        };

        public interface InviteListener {
            void onJoinGame();
            void onRejectGame();
            void onCancel();

        }
    }

    /**
     * Hand picker for one match, shown at the bottom of the screen. The player has 11 seconds to
     * pick before the dialog leaves the game.
     */
    public static class PlayDialog extends DialogFragment {
        TextView mCdText;
        private PlayListener mListener;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setCancelable(false);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_mora_play, container, false);


            // Every button gets the same listener, and the switch in mBtnClickListener tells them
            // apart by id.
            int btnIds[] = new int[] {
                    R.id.cancel_btn,
                    R.id.mora_scissors_btn,
                    R.id.mora_stone_btn,
                    R.id.mora_paper_btn
            };
            for (int id : btnIds) {
                ImageButton btn = v.findViewById(id);
                btn.setOnClickListener(mBtnClickListener);
            }

            mCdText = v.findViewById(R.id.cd_text);
            new CountDownTimer(11000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (getHost() == null) {
                        cancel();
                        return;
                    }
                    // Integer division shows whole seconds left, as in InviteDialog.
                    mCdText.setText(getString(R.string.count_down_sec, millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    // No pick in time sends the cancel action, which the controller turns into
                    // LEAVE_GAME.
                    if (mListener != null) {
                        mListener.onCancel();
                    }
                    mListener = null;
                    dismissAllowingStateLoss();
                }
            }.start();
            return v;
        }

        @Override
        public void onStart() {
            super.onStart();
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
            // Full width, content height, anchored to the bottom edge.
            Window window = getDialog().getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.gravity = Gravity.BOTTOM;
            window.setAttributes(attrs);
        }

        public void setPlayListener(PlayListener listener) {
            mListener = listener;
        }

        /**
         * Sends at most one choice: the listener is cleared after the first click, so the timer's
         * onFinish then finds it null.
         */
        View.OnClickListener mBtnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    switch (v.getId()) {
                        case R.id.mora_stone_btn:
                            mListener.onStone();
                            break;
                        case R.id.mora_paper_btn:
                            mListener.onPaper();
                            break;
                        case R.id.mora_scissors_btn:
                            mListener.onScissors();
                            break;
                        case R.id.cancel_btn:
                            mListener.onCancel();
                            break;
                    }
                }
                mListener = null;
                dismiss();
            }
        };

        public interface PlayListener {
            void onStone();
            void onPaper();
            void onScissors();
            void onCancel();
        }
    }
}
