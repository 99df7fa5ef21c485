// Stand-in for net.ossrs.yasea.SrsPublisher (yasea camera + RTMP publisher, not served here; these machines
// have neither a camera nor a streaming server): keeps the settings the app makes (camera id, filter,
// video-only flag, ...) and reports the connection to the RtmpHandler's listener: startPublish gives
// connecting then connected, stopPublish gives stopped. Nothing is captured or published. Only the members
// the app calls.
package net.ossrs.yasea;

import com.github.faucamp.simplertmp.RtmpHandler;
import com.seu.magicfilter.utils.MagicFilterType;

public class SrsPublisher {

    private final SrsCameraView mCameraView;
    private SrsEncodeHandler mEncodeHandler;
    private RtmpHandler mRtmpHandler;
    private SrsRecordHandler mRecordHandler;

    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mOutputWidth;
    private int mOutputHeight;
    private boolean mHardEncoder;
    private boolean mSmoothMode;
    private int mCameraId;
    private MagicFilterType mFilterType = MagicFilterType.NONE;
    private boolean mSendVideoOnly;
    private String mUserName;
    private String mPassword;

    private boolean mCameraStarted;
    private String mPublishUrl;

    public SrsPublisher(SrsCameraView view) {
        mCameraView = view;
    }

    public void setEncodeHandler(SrsEncodeHandler handler) {
        mEncodeHandler = handler;
    }

    public void setRtmpHandler(RtmpHandler handler) {
        mRtmpHandler = handler;
    }

    public void setRecordHandler(SrsRecordHandler handler) {
        mRecordHandler = handler;
    }

    public void setPreviewResolution(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    public void setOutputResolution(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    public void switchToHardEncoder() {
        mHardEncoder = true;
    }

    public void setVideoSmoothMode() {
        mSmoothMode = true;
    }

    public void startCamera() {
        mCameraStarted = true;
    }

    public void setAuthorization(String user, String password) {
        mUserName = user;
        mPassword = password;
    }

    public void startPublish(String rtmpUrl) {
        mPublishUrl = rtmpUrl;
        if (mRtmpHandler != null) {
            mRtmpHandler.notifyRtmpConnecting("Connecting");
            mRtmpHandler.notifyRtmpConnected("Connected " + rtmpUrl);
        }
    }

    /**
     * Reports stopped only when a publish was started; a second stop reports nothing.
     */
    public void stopPublish() {
        if (mPublishUrl == null)
            return;
        mPublishUrl = null;
        if (mRtmpHandler != null)
            mRtmpHandler.notifyRtmpStopped();
    }

    public int getCamraId() {
        return mCameraId;
    }

    public void switchCameraFace(int id) {
        mCameraId = id;
    }

    public void switchCameraFilter(MagicFilterType type) {
        mFilterType = type;
    }

    public void setSendVideoOnly(boolean flag) {
        mSendVideoOnly = flag;
    }
}
