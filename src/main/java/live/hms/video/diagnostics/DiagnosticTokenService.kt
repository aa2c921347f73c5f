/*
 * Fetches a diagnostics room token over HTTP and turns OkHttp's callback into a suspending result.
 * getDiagnosticRoomToken builds the request through makeDiagnosticTokenRequest, enqueues it on the
 * shared OkHttp client, then suspends on a CompletableDeferred that the callback completes once. A
 * 200 reply is parsed with Gson into DiagnosticTokenResponse, while transport failures, other
 * status codes and parse errors each complete the deferred exceptionally with an HMSException.
 */
package live.hms.video.diagnostics

import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import live.hms.video.diagnostics.models.DiagnosticTokenResponse
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.factories.OkHttpFactory
import live.hms.video.utils.HMSApiBase
import live.hms.video.utils.GsonUtils
import live.hms.video.utils.HMSLogger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

object DiagnosticTokenService {

    private const val TAG = "GetDiagnosticTokenService"

    private fun makeDiagnosticTokenRequest(
        region: String?,
        tokenEndpoint: String?
    ): Request {
        // A null token endpoint means the default one. A null or empty region falls back to the
        // URL without a region query parameter. The region is inserted into the query as given.
        val tokenUrl = tokenEndpoint ?: "${HMSApiBase.url}/v2/diagnostics/token"
        // For example, a region of "in" with a null endpoint gives the default token URL followed
        // by "?region=in".
        val endPointUrl =
            if (region.isNullOrEmpty()) tokenUrl
            else "$tokenUrl?region=$region"

        // No method is set on the builder, so OkHttp sends a GET.
        return Request.Builder()
            .url(endPointUrl)
            .header("Accept-Type", "application/json")
            .build().apply {
                // apply logs the built Request and still returns it unchanged to the caller.
                HMSLogger.d(TAG, "Request to get diagnostic token: $this")
            }
    }

    /**
     * The first argument is passed on as the region query value. The call suspends until the
     * callback runs, then returns the parsed response or throws the HMSException the callback
     * stored.
     */
    suspend fun getDiagnosticRoomToken(diagnosticsEndpoint: String?, tokenEndpoint: String?): DiagnosticTokenResponse? {
        val request = makeDiagnosticTokenRequest(diagnosticsEndpoint, tokenEndpoint)
        val deferred = CompletableDeferred<DiagnosticTokenResponse>()
        val callback = object : Callback {
            // OkHttp calls this on its own thread when no response was received, for example when
            // the connection or read fails.
            override fun onFailure(call: Call, e: IOException) {
                HMSLogger.e(TAG, "${e.message}", e)
                val exception: HMSException =
                    ErrorFactory.APIErrors.EndpointUnreachable(
                        ErrorFactory.Action.DIAGNOSTICS,
                        e.message ?: "",
                        e
                    )
                deferred.completeExceptionally(exception)
            }

            override fun onResponse(call: Call, response: Response) {
                HMSLogger.d(TAG, "response=$response")
                // Only exactly 200 counts as success, so any other code, including other 2xx
                // codes, takes the HTTPError path.
                when (response.code) {
                    200 -> {
                        // A missing body is parsed as empty text and ends up as a parsing failure
                        val responseBody = response.body?.string() ?: ""
                        // Any exception from parsing is caught and wrapped as JsonParsingFailed,
                        // with the raw body text attached for the log.
                        try {
                            val diagnosticTokenResponse = GsonUtils.gson.fromJson(
                                responseBody,
                                DiagnosticTokenResponse::class.java
                            )
                            HMSLogger.d(
                                TAG,
                                "Response :: $diagnosticTokenResponse"
                            )
                            deferred.complete(diagnosticTokenResponse)
                        } catch (exception: Exception) {
                            val hmsError = ErrorFactory.GenericErrors.JsonParsingFailed(
                                ErrorFactory.Action.DIAGNOSTICS, responseBody, exception.message ?: "", exception
                            )
                            HMSLogger.e(
                                TAG,
                                "Diagnostic token Service: " + hmsError.message,
                                hmsError
                            )
                            deferred.completeExceptionally(hmsError)
                        }
                    }
                    else -> {
                        // The response body is not read, only closed. Only the status code and
                        // message go into the error.
                        response.close()
                        // The status code and message come from the status line, so they are still
                        // readable after the body is closed.
                        val exception = ErrorFactory.APIErrors.HTTPError(
                            response.code,
                            ErrorFactory.Action.DIAGNOSTICS,
                            "Received ${response.message}"
                        )
                        deferred.completeExceptionally(exception)
                    }
                }
            }

        }
        // enqueue returns at once, and the request runs on OkHttp's dispatcher, whose callback
        // completes the deferred.
        OkHttpFactory.client.newCall(request).enqueue(callback)

        // await rethrows whatever exception was passed to completeExceptionally, so failures reach
        // the caller as HMSException.
        return deferred.await()
    }
}
