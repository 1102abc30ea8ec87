/*
 * Resumes EventCheckWorker.doWork after a suspension. invokeSuspend stores the delivered value in
 * result, sets the sign bit of resumeFlags, and calls doWork again with this object so the worker
 * can pick up its saved state.
 */
package app.channels;

import app.coroutines.BaseContinuation;

import com.telsara.app.util.EventCheckWorker;

public final class EventCheckContinuation extends BaseContinuation {
    public EventCheckContinuation(EventCheckWorker eventCheckWorker, BaseContinuation continuation) {
        super(continuation);
        this.worker = eventCheckWorker;
    }

    public Object result;

    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        // flag the state machine as resumed
        this.resumeFlags |= Integer.MIN_VALUE;
        return this.worker.doWork(this);
    }

    public final EventCheckWorker worker;
    public int resumeFlags;
}
