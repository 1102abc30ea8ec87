/*
 * Keeps the suspended state of EventCheckWorker between resumptions: invokeSuspend records the
 * value it is resumed with and calls worker.resume again with this same object, so the worker can
 * read result and label.
 */
package app.playlist;

import app.coroutines.ContinuationImpl;

import com.telsara.app.util.EventCheckWorker;

public final class EventCheckContinuation extends ContinuationImpl {
    public final EventCheckWorker worker;
    public int label;
    public Object result;

    public EventCheckContinuation(EventCheckWorker worker, ContinuationImpl continuation) {
        super(continuation);

        this.worker = worker;
    }

    @Override
    public Object invokeSuspend(Object obj) {
        this.result = obj;
        // flag the continuation as resumed before re-entering the worker
        this.label |= Integer.MIN_VALUE;
        return this.worker.resume(this);
    }
}
