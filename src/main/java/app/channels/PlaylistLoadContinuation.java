/*
 * Resumes MediaSourceBuilder.buildMediaSource after a suspension. invokeSuspend saves the
 * delivered value in result, sets the sign bit of resumeFlags, and re-enters buildMediaSource with
 * null values, false flags and this object.
 */
package app.channels;

import java.util.LinkedHashMap;

import app.async.Continuation2;
import app.coroutines.BaseContinuation;

public final class PlaylistLoadContinuation extends BaseContinuation {
    public PlaylistLoadContinuation(MediaSourceBuilder mediaSourceBuilder, Continuation2 continuation2) {
        super(continuation2);
        this.source = mediaSourceBuilder;
    }

    public Object result;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // flag the state machine as resumed
        this.resumeFlags |= Integer.MIN_VALUE;
        return this.source.buildMediaSource(null, null, null, null, null, null, null, false, false, this);
    }

    public final MediaSourceBuilder source;
    /**
     * Fields the builder can fill to keep values across a suspension. Nothing in this class reads
     * or writes them.
     */
    public String name;
    public String title;
    public String id;
    public String logo;
    public String key;
    public String url;
    public boolean drmEnabled;
    public int resumeFlags;
    public boolean useP2P;

    public MediaSourceBuilder owner;
    public LinkedHashMap headers;
}
