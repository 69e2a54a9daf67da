package app.ui2;

import android.util.Log;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import app.headers.RequestHeaders;
import dorvaren.app.config.ConfigRepository;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

/**
 * Fetches one job's status over HTTP. Every Exception is caught and returned as a failed
 * JobStatusResult, so callers do not need to catch it.
 */
public final class JobStatusFetcher extends SuspendLambda implements Function2 {
    public final TranscriptionService this$0;
    public final String $jobId;
    public final String $baseApiUrl;

    public JobStatusFetcher(TranscriptionService transcriptionService, String str, String str2, Continuation continuation) {
        super(2, continuation);
        this.this$0 = transcriptionService;
        this.$jobId = str;
        this.$baseApiUrl = str2;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new JobStatusFetcher(this.this$0, this.$jobId, this.$baseApiUrl, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((JobStatusFetcher) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        try {
            String platformValue = ((ConfigRepository) this.this$0.configRepository).getPlatformValue();
            if (platformValue == null) {
                // With no platform value configured, the literal "YOUR_API_TOKEN" is sent as the
                // bearer token.
                platformValue = "YOUR_API_TOKEN";
            }
            // The job id is URL-encoded, so characters such as '/' or spaces cannot change the
            // path. A space becomes '+'.
            String encode = URLEncoder.encode(this.$jobId, "UTF-8");
            // Avoids a double slash. A base of "x/" or "x" both give "x/values/<encoded id>".
            String q = StringsKt.endsWith(this.$baseApiUrl, "/", false) ? this.$baseApiUrl + "values/" + encode : this.$baseApiUrl + "/values/" + encode;
            Log.d("TranscriptionService", "Getting job status from: " + q);
            k6.w_2 clientBuilder = new k6.w_2();
            TimeUnit unit = TimeUnit.SECONDS;
            // Two client timeouts, of 30 and 60 seconds, are set before the client is built.
            clientBuilder.a(30L, unit);
            clientBuilder.b(60L, unit);
            k6.x_2 httpClient = new k6.x_2(clientBuilder);
            O0.o_2 requestBuilder = new O0.o_2(8);
            requestBuilder.r(q);
            requestBuilder.f("Authorization", "Bearer ".concat(platformValue));
            ((RequestHeaders) this.this$0.headersLoader).applyHeaders(requestBuilder);
            app.network.C_2 response = httpClient.a(requestBuilder.g()).e();
            JobStatusResult jobStatusResult;
            try {
                // A response that is not successful becomes a failed result whose message reads
                // "HTTP " followed by response.d and response.c.
                if (!response.j()) {
                    String str = "HTTP " + response.d + ": " + response.c;
                    io.sentry.android.core.E_2.d("TranscriptionService", str);
                    jobStatusResult = new JobStatusResult(false, null, null, str, 6);
                } else {
                    app.network.F_2 body = response.g;
                    byte[] bytes = body != null ? body.e() : null;
                    // A missing body is treated as a failure, not parsed.
                    if (bytes == null) {
                        jobStatusResult = new JobStatusResult(false, null, null, "Empty response body", 6);
                    } else {
                        String str2 = new String(bytes, Charsets.UTF_8);
                        Log.d("TranscriptionService", "Job response: ".concat(str2));
                        JobStatusResponse parseJobStatus = TranscriptionService.parseJobStatus(this.this$0, str2);
                        // Parse failure gives a failed result, not an exception.
                        if (parseJobStatus != null) {
                            jobStatusResult = new JobStatusResult(true, parseJobStatus.status, parseJobStatus.segments, null, 8);
                        } else {
                            jobStatusResult = new JobStatusResult(false, null, null, "Failed to parse job response", 6);
                        }
                    }
                }
            } catch (Throwable th) {
                // The response is closed with the original throwable attached before it is
                // rethrown.
                try {
                    throw th;
                } catch (Throwable th2) {
                    CloseableKt.closeFinally(response, th);
                    throw th2;
                }
            }
            // The success path closes the response as well.
            CloseableKt.closeFinally(response, null);
            return jobStatusResult;
        } catch (Exception e3) {
            io.sentry.android.core.E_2.e("TranscriptionService", "Error getting job status", e3);
            io.sentry.z1_2.a(e3);
            return new JobStatusResult(false, null, null, "Error getting job status: " + e3.getMessage(), 6);
        }
    }
}
