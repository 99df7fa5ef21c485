// Stand-in for net.ossrs.yasea.SrsRecordHandler (yasea publisher, not served here): holds the recorder
// listener. Nothing is recorded here, so it reports nothing. Only the members the app calls.
package net.ossrs.yasea;

import java.io.IOException;

public class SrsRecordHandler {

    private final SrsRecordListener mListener;

    public SrsRecordHandler(SrsRecordListener listener) {
        mListener = listener;
    }

    public interface SrsRecordListener {

        void onRecordPause();

        void onRecordResume();

        void onRecordStarted(String msg);

        void onRecordFinished(String msg);

        void onRecordIllegalArgumentException(IllegalArgumentException e);

        void onRecordIOException(IOException e);
    }
}
