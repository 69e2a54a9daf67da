/*
 * Lets TranslationApi.requestTranslation suspend and resume. It re-enters the function with this
 * frame on every resume and hands the result back unchanged.
 */
package app.ui2;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Saved state for a suspended requestTranslation call.
 */
public final class RequestTranslationContinuation extends ContinuationImpl {
    /**
     * The outcome the awaited call resumed with, either a value or a wrapped failure.
     */
    public Object result;
    public int label;
    public final TranslationApi this$0;

    public RequestTranslationContinuation(TranslationApi translationApi, Continuation continuation) {
        super(continuation);
        this.this$0 = translationApi;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // Because this frame is passed in, any further suspension resumes through it.
        Object requestTranslation = this.this$0.requestTranslation(null, null, null, this);
        // The suspension marker passes through. A finished value is returned as it is.
        if (requestTranslation == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return requestTranslation;
        }
        return requestTranslation;
    }
}
