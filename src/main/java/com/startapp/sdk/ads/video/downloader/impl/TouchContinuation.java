/*
 * Keeps the state of VideoFileCache.touch across suspensions in three reference fields. On resume,
 * invokeSuspend stores the incoming value in result, sets the sign bit of label and re-enters
 * touch, passing itself.
 */
package com.startapp.sdk.ads.video.downloader.impl;

import coroutines.ContinuationImpl;
import coroutines.DebugMetadata;

@DebugMetadata(c = "com.startapp.sdk.ads.video.downloader.impl.VideoFileCache", f = "VideoFileCache.kt", l = 251, m = "touch")
final class TouchContinuation extends ContinuationImpl {
    Object savedRef0;
    Object savedRef1;
    Object savedRef2;
    int label;
    Object result;
    final VideoFileCache owner;


    public TouchContinuation(VideoFileCache owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        this.label |= 0x80000000;
        return this.owner.touch(null, this);
    }

}
