/*
 * Looks up a transcription job's status once, as a coroutine body. It builds a key-value URL from
 * the job id, sends an authorized GET with OkHttp, and turns the reply into a JobStatusResult made
 * of a success flag, status, segments and error message. The service supplies the config
 * repository for the token, a RequestHeaders that adds more headers, and parseJobStatus for the
 * JSON. Within the try, non-2xx replies, empty bodies, unparsable JSON and any Exception each
 * become a failed result with a message.
 */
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

public final class JobStatusFetcher extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TranscriptionService service;
    public final String jobId;
    public final String baseApiUrl;

    public JobStatusFetcher(TranscriptionService transcriptionService, String jobId, String baseApiUrl, Continuation continuation) {
        super(2, continuation);
        this.service = transcriptionService;
        this.jobId = jobId;
        this.baseApiUrl = baseApiUrl;
    }

    /**
     * Each coroutine start gets a new instance carrying the same service, job id and base URL; the
     * scope argument is not kept.
     */
    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new JobStatusFetcher(this.service, this.jobId, this.baseApiUrl, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((JobStatusFetcher) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        try {
            // The token is read from the service's config repository on every call; a null value
            // falls back to the fixed literal below.
            String platformValue = ((ConfigRepository) this.service.configRepository).getCloudflareApiToken();
            if (platformValue == null) {
                platformValue = "YOUR_API_TOKEN";
            }
            // Form encoding, so an id of 'job 1' becomes 'job+1'.
            String encodedJobId = URLEncoder.encode(this.jobId, "UTF-8");
            // Example: bases 'api/kv' and 'api/kv/' both give 'api/kv/values/job+1', so the
            // separator is never doubled.
            String url = StringsKt.endsWith(this.baseApiUrl, "/", false) ? this.baseApiUrl + "values/" + encodedJobId : this.baseApiUrl + "/values/" + encodedJobId;
            Log.d("TranscriptionService", "Getting job status from: " + url);
            // A new client is built on each call, with a 30 s connect timeout and a 60 s read
            // timeout.
            okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder();
            TimeUnit unit = TimeUnit.SECONDS;
            clientBuilder.connectTimeout(30L, unit);
            clientBuilder.readTimeout(60L, unit);
            okhttp3.OkHttpClient httpClient = clientBuilder.build();
            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.url(url);
            // header() replaces any earlier Authorization value on this builder; addHeaders then
            // receives the same builder.
            requestBuilder.header("Authorization", "Bearer ".concat(platformValue));
            ((RequestHeaders) this.service.requestHeaders).addHeaders(requestBuilder);
            // execute() blocks the calling thread until a reply arrives or a timeout hits; a
            // timeout's IOException lands in the outer catch.
            okhttp3.Response response = httpClient.newCall(requestBuilder.build()).execute();
            JobStatusResult jobStatusResult;
            try {
                // A response that is not successful becomes a failed result whose message reads
                // "HTTP " followed by the status code and message.
                if (!response.isSuccessful()) {
                    String message = "HTTP " + response.code() + ": " + response.message();
                    io.sentry.android.core.SentryLogcatAdapter.d("TranscriptionService", message);
                    jobStatusResult = new JobStatusResult(false, null, null, message);
                } else {
                    okhttp3.ResponseBody body = response.body();
                    // bytes() reads the whole body into memory; a null body gives the 'Empty
                    // response body' result.
                    byte[] bytes = body != null ? body.bytes() : null;
                    if (bytes == null) {
                        jobStatusResult = new JobStatusResult(false, null, null, "Empty response body");
                    } else {
                        String json = new String(bytes, Charsets.UTF_8);
                        Log.d("TranscriptionService", "Job response: ".concat(json));
                        // A null from parseJobStatus means the JSON could not be turned into a job
                        // status.
                        JobStatusResponse jobStatus = this.service.parseJobStatus(json);
                        if (jobStatus != null) {
                            jobStatusResult = new JobStatusResult(true, jobStatus.getStatus(), jobStatus.getSegments(), null);
                        } else {
                            jobStatusResult = new JobStatusResult(false, null, null, "Failed to parse job response");
                        }
                    }
                }
            } catch (Throwable th) {
                // Closes the response with the throwable attached, then rethrows, so the outer
                // catch turns an Exception into a failed result.
                try {
                    throw th;
                } catch (Throwable th2) {
                    CloseableKt.closeFinally(response, th);
                    throw th2;
                }
            }
            // Reached only when nothing was thrown, so the response is closed exactly once on each
            // path.
            CloseableKt.closeFinally(response, null);
            return jobStatusResult;
        } catch (Exception e) {
            io.sentry.android.core.SentryLogcatAdapter.e("TranscriptionService", "Error getting job status", e);
            io.sentry.Sentry.captureException(e);
            return new JobStatusResult(false, null, null, "Error getting job status: " + e.getMessage());
        }
    }
}
