/*
 * Gives the rest of the app one static entry point to the backend by forwarding each call to the
 * singleton user, feed or live manager, which reports results through the tracker it is given. It
 * also holds the auth token and nonce in memory and keeps the Context passed to init. init must
 * run before clearFcmToken, requestPasswordReset and logout, because they read that Context from
 * Settings or write to it. Some live-room calls also return the FutureTask from the live manager
 * alongside the tracker callback.
 */
package com.tordavan.angellive;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.FeedManagerImpl;
import com.tordavan.angellive.impl.LiveManagerImpl;
import com.tordavan.angellive.impl.UserManagerImpl;
import com.tordavan.angellive.tracker.CheckNameTracker;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.tracker.LoginTracker;
import com.tordavan.angellive.tracker.LogoutTracker;
import com.tordavan.angellive.tracker.SignupTracker;
import com.tordavan.angellive.utils.TimeZoneUtil;
import com.facebook.login.LoginManager;

import java.util.List;
import java.util.concurrent.FutureTask;

public class AngelLiveServiceHelper {
    /**
     * In-memory copies of the auth pair. init fills them from Settings, and updateAuthInfo
     * replaces them; nothing here writes them back to Settings.
     */
    private static String sAuthToken;
    private static String sAuthNonce;

    /**
     * Null until init runs; clearFcmToken checks for this, and requestPasswordReset reads it as it
     * is.
     */
    private static Context sContext;

    /**
     * Replaces both values together, so a token is never paired with the nonce of an earlier
     * login.
     */
    public static void updateAuthInfo(String authToken, String authNonce) {
        sAuthToken = authToken;
        sAuthNonce = authNonce;
    }

    public static String getAuthToken() {
        return sAuthToken;
    }

    public static String getAuthNonce() {
        return sAuthNonce;
    }

    /**
     * Must run before any method that reads sContext. It stores the context and reloads the auth
     * pair saved by an earlier session.
     */
    public static void init(Context context) {
        sContext = context;
        updateAuthInfo(Settings.getAuthToken(context),
                Settings.getAuthNonce(context));
    }

    public static void clearFcmToken() {
        Context context = sContext;
        // Before init there is no context to reach Settings, so the call is silently a no-op.
        if (context == null) { return; }
        // Overwrites the stored token with an empty string rather than removing the entry.
        Settings.setFCMToken(context, "");
    }

    /**
     * Builds the terms URL by plain concatenation, so lang "en" gives the base host followed by
     * "/terms?locale=en"; lang is not URL-encoded.
     */
    public static String getUserAgreementUrl(String lang) {
        StringBuilder sb = new StringBuilder();
        sb.append(Settings.getBaseHost());
        sb.append("/terms?locale=");
        sb.append(lang);
        return sb.toString();
    }

    /**
     * The phone-only form of forgotPassword: the login id is the one last stored by a login, and no
     * country code is sent.
     */
    public static void requestPasswordReset(String phone, GenericTracker tracker) {
        // Reads Settings through sContext, so init must have been called first.
        UserManagerImpl.get().forgotPassword(Settings.getUserId(sContext), phone, null, tracker);
    }

    public static void checkValidName(String name, @NonNull CheckNameTracker tracker) {
        UserManagerImpl.get().checkValidName(name, tracker);
    }

    public static void signUp(String name, String password, int sex,
                              @NonNull SignupTracker tracker) {
        UserManagerImpl.get().signUp(name, password, sex, tracker);
    }

    public static void queryAuthCode(String countryCode, String phoneNumber, String nonce,
                                     @NonNull GenericTracker tracker) {
        UserManagerImpl.get().queryAuthCode(countryCode, phoneNumber, nonce, tracker);
    }

    public static void verifyAccount(String authNonce, String authCode,
                                     @NonNull GenericTracker tracker) {
        UserManagerImpl.get().verifyAccount(authNonce, authCode, tracker);
    }

    public static void authWithFacebook(String accessToken,
                                        String facebookId,
                                        String nickName,
                                        String email,
                                        String photoUrl,
                                        GenericTracker tracker){
        UserManagerImpl.get().authWithFacebook(accessToken, facebookId, nickName, email, photoUrl, tracker);
    }

    public static void login(String email, String password, LoginTracker tracker) {
        UserManagerImpl.get().login(email, password, tracker);
    }

    public static void logout(LogoutTracker tracker) {
        // The server logout is only started here, and the two local clean-up steps below run
        // straight away rather than waiting for the tracker's result.
        UserManagerImpl.get().logout(tracker);
        clearFcmToken();
        // Ends the Facebook SDK session too, so the next Facebook login does not silently reuse
        // the old account.
        LoginManager.getInstance().logOut();
    }

    public static void forgotPassword(String countryCode, String phoneNumber, String authCode,
                                      GenericTracker tracker) {
        UserManagerImpl.get().forgotPassword(countryCode, phoneNumber,
                authCode, tracker);
    }

    public static boolean isLoggedIn() {
        // Reads the user manager's in-memory loggedIn flag, not the persisted state that
        // BaseActivity checks through Settings.isLoggedIn.
        return UserManagerImpl.get().loggedIn;
    }

    public static void getUserProfile(GenericTracker tracker) {
        UserManagerImpl.get().getUserProfile(tracker);
    }

    public static void searchLiveMaster(GenericTracker tracker, String keyword, int from, int size) {
        // from and size page the results: from is the offset of the first item, and size is how
        // many to return.
        UserManagerImpl.get().searchLiveMaster(tracker, keyword, from, size);
    }

    public static void searchAllLiveMaster(GenericTracker tracker, String keyword, int from, int size) {
        UserManagerImpl.get().searchAllLiveMaster(tracker, keyword, from, size);
    }


    public static void getPhotoPostInfo(GenericTracker tracker, String photoPostId) {
        UserManagerImpl.get().getPhotoPostInfo(tracker, photoPostId);
    }

    public static void likePhotoPost(GenericTracker tracker, String photoPostId) {
        // Likes and dislikes go through the feed manager, while comments and post info go through
        // the user manager.
        FeedManagerImpl.get().likePhotoPost(tracker, photoPostId);
    }

    public static void dislikePhotoPost(GenericTracker tracker, String photoPostId) {
        FeedManagerImpl.get().dislikePhotoPost(tracker, photoPostId);
    }

    public static void getPhotoCommentList(GenericTracker tracker, String photoPostId, int pageIndex, int pageSize ) {
        UserManagerImpl.get().getPhotoCommentList(tracker, photoPostId, pageIndex, pageSize);
    }

    public static void createPhotoComment(GenericTracker tracker, String photoPostId, String content) {
        UserManagerImpl.get().createPhotoComment(tracker, photoPostId, content);
    }
    public static void uploadUserLivePhoto(String post, Bitmap bitmap, GenericTracker tracker) {
        UserManagerImpl.get().uploadUserLivePhoto(post, bitmap, tracker);
    }

    public static void trackLiveMaster(GenericTracker tracker, String liveMasterId) {
        FeedManagerImpl.get().trackLiveMaster(tracker, liveMasterId);
    }

    public static void untrackLiveMaster(GenericTracker tracker, String liveMasterId) {
        FeedManagerImpl.get().untrackLiveMaster(tracker, liveMasterId);
    }

    public static void postPhotoFeed(String userId, String nickname, GenericTracker tracker) {
        FeedManagerImpl.get().postPhotoFeed(userId, nickname, tracker);
    }

    public static void uploadUserAvatar(String userid, String userNickName, Bitmap myImg, GenericTracker tracker) {
        FeedManagerImpl.get().uploadUserAvatar(userid, userNickName, myImg, tracker);
    }

    public static void updateAvatarWithNickname(String userId,
                                                String nickname,
                                                String avatarHash,
                                                String photoHash,
                                                @NonNull GenericTracker tracker) {
        FeedManagerImpl.get().updateAvatarWithNickname(userId, nickname,
                avatarHash, photoHash, tracker);
    }
    public static void getLiveMasterInfo(GenericTracker tracker, String liveMasterId) {
        FeedManagerImpl.get().getLiveMasterInfo(tracker, liveMasterId);
    }

    public static void getLiveAnalysis(int liveId, GenericTracker tracker) {
        LiveManagerImpl.get().getLiveAnalysis(liveId, tracker);
    }

    public static void getLiveInfo(String liveMasterId, GenericTracker tracker) {
        LiveManagerImpl.get().getLiveInfo(liveMasterId, tracker);
    }

    public static void getLiveLoadBalance(GenericTracker tracker) {
        LiveManagerImpl.get().getLiveLoadBalance(tracker);
    }

    public static void getRevenueReport(GenericTracker tracker) {
        // Sends the device's time zone offset from TimeZoneUtil so the server can group revenue by
        // local day. The month report and the records call below send no offset.
        UserManagerImpl.get().getRevenueReport(tracker, TimeZoneUtil.getTimeZoneOffset());
    }

    public static void getRevenueMonthReport(GenericTracker tracker) {
        UserManagerImpl.get().getRevenueMonthReport(tracker);
    }

    public static void getRevenueRecords(GenericTracker tracker, int from, int size) {
        UserManagerImpl.get().getRevenueRecords(tracker, from, size);
    }

    public static void getAnalysisReport(GenericTracker tracker, UserManagerImpl.AnalysisType type, int from, int size) {
        // Like the revenue report, this adds the device time zone offset before the paging values.
        UserManagerImpl.get().getAnalysisReport(tracker, type, TimeZoneUtil.getTimeZoneOffset(), from, size);
    }

    public static void getGiftList(GenericTracker tracker, UserManagerImpl.GiftListGroup group, int from, int size) {
        UserManagerImpl.get().getGiftList(tracker, group, from, size);
    }

    public static void changePassword(String oldPassword, String newPassword, GenericTracker tracker) {
        UserManagerImpl.get().changePassword(oldPassword, newPassword, tracker);
    }

    public static FutureTask<Response> getGiftListForSending(GenericTracker tracker){
        // The returned FutureTask lets the caller block on get() or cancel() the request, in
        // addition to the tracker callback.
        return LiveManagerImpl.get().getGiftListForSending(tracker);
    }

    public static void getUsersInfo(List<String> userIds, GenericTracker tracker) {
        UserManagerImpl.get().getUsersInfo(userIds, tracker);
    }

    public static FutureTask<Response> getGiftSummaryRoom(String roomId, int time, GenericTracker tracker){
        return LiveManagerImpl.get().getGiftSummaryRoom(roomId, time, tracker);
    }

    public static FutureTask<Response> getGiftSummaryToday(String roomId, int time, GenericTracker tracker){
        return LiveManagerImpl.get().getGiftSummaryToday(roomId, time, tracker);
    }

    public static FutureTask<Response> getGiftSummaryAll(String roomId, int time, GenericTracker tracker){
        // Forwards to the live manager method spelled getGiftSummaryALL.
        return LiveManagerImpl.get().getGiftSummaryALL(roomId, time, tracker);
    }

    public static FutureTask<Response> getChatCost(GenericTracker tracker){
        return LiveManagerImpl.get().getChatCost( tracker);
    }

    public static FutureTask<Response> getRoomAdBanner(GenericTracker tracker){
        return LiveManagerImpl.get().getRoomAdBanner(tracker);
    }

    public static FutureTask<Response> getLiveControllerList(GenericTracker tracker){
        return LiveManagerImpl.get().getLiveControllerList(tracker);
    }

    public static FutureTask<Response> addLiveController(GenericTracker tracker, String controllerId){
        return LiveManagerImpl.get().addLiveController(tracker, controllerId);
    }

    public static FutureTask<Response> removeLiveController(GenericTracker tracker, String controllerId){
        return LiveManagerImpl.get().removeLiveController(tracker, controllerId);
    }

}
