// Stand-in for net.ossrs.yasea.SrsEncodeHandler (yasea publisher, not served here): holds the encoder
// listener. Nothing is encoded here, so it reports nothing. Only the members the app calls.
package net.ossrs.yasea;

public class SrsEncodeHandler {

    private final SrsEncodeListener mListener;

    public SrsEncodeHandler(SrsEncodeListener listener) {
        mListener = listener;
    }

    public interface SrsEncodeListener {

        void onNetworkWeak();

        void onNetworkResume();

        void onEncodeIllegalArgumentException(IllegalArgumentException e);
    }
}
