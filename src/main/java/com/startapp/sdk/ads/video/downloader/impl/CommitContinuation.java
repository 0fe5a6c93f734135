/*
 * Holds the state of VideoFileCache.commit between suspensions. One long and six references are
 * kept in its fields across each pause. On resume, invokeSuspend records the incoming value and
 * re-enters commit with this object as its continuation.
 */
package com.startapp.sdk.ads.video.downloader.impl;

import coroutines.ContinuationImpl;
import coroutines.DebugMetadata;

@DebugMetadata(c = "com.startapp.sdk.ads.video.downloader.impl.VideoFileCache", f = "VideoFileCache.kt", l = 251, m = "commit")
final class CommitContinuation extends ContinuationImpl {
    long savedLong;
    Object savedRef0;
    Object savedRef1;
    Object savedRef2;
    Object savedRef3;
    Object savedRef4;
    Object savedRef5;
    int label;
    Object result;
    final VideoFileCache owner;


    public CommitContinuation(VideoFileCache owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        // Sets the sign bit while leaving the low bits of label intact.
        this.label |= 0x80000000;
        return this.owner.commit(null, null, 0L, null, null, this);
    }

}
