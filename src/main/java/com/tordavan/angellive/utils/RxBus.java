package com.tordavan.angellive.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Passes values between screens by tag. Everyone registered under a tag gets what is posted to it
 * from then on; a post to a tag nobody registered is dropped.
 */
public class RxBus {
    private static final RxBus sInstance = new RxBus();

    private final Map<String, Subject<Integer>> mSubjects = new ConcurrentHashMap<>();

    public static RxBus getInstance() {
        return sInstance;
    }

    public synchronized Observable<Integer> register(String tag) {
        Subject<Integer> subject = mSubjects.get(tag);
        if (subject == null) {
            subject = PublishSubject.<Integer>create().toSerialized();
            mSubjects.put(tag, subject);
        }
        return subject;
    }

    /**
     * Ends the tag's stream for all its subscribers.
     */
    public synchronized void unregister(String tag) {
        Subject<Integer> subject = mSubjects.remove(tag);
        if (subject != null) {
            subject.onComplete();
        }
    }

    public void post(String tag, int value) {
        Subject<Integer> subject = mSubjects.get(tag);
        if (subject != null) {
            subject.onNext(value);
        }
    }
}
