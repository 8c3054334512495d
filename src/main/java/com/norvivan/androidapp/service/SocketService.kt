/*
 * Keeps one WebSocket connection open from an Android service, authenticates it with the stored
 * JWT, and turns incoming JSON messages into updates of the Bestandsdaten store plus in-app
 * ACTION_NEW_DATA broadcasts. onCreate builds the OkHttp client and calls connectWebSocket, and
 * from then on the SocketListener callbacks drive everything. onOpen marks the link live and sends
 * the authenticate message, onMessage dispatches on the message type, and onFailure or onClosed
 * reset the state and call scheduleReconnect. The shared state counter, using the values 0, 1 and
 * 2 named in the companion object, stops a second connection from being opened while one is
 * pending or open. Retries happen only while a client is bound, because onBind and onUnbind toggle
 * isAppInForeground.
 */
package com.norvivan.androidapp.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.annotation.IntDef
import com.norvivan.androidapp.Bestandsdaten
import com.norvivan.androidapp.helper.Logger
import com.norvivan.androidapp.models.Message
import com.norvivan.androidapp.models.Messengerchannelobject
import io.sentry.Sentry
import java.util.Date
import java.util.Random
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import org.json.JSONException
import org.json.JSONObject

class SocketService : Service() {
    /**
     * Returned to every client from onBind; SocketBinder declares no members, so binding only ties
     * the service's lifetime and isAppInForeground to the client.
     */
    private val mBinder = SocketBinder()

    // WebSocket Connection
    private var webSocket: RealWebSocket? = null
    private var bestandsdaten: Bestandsdaten? = null
    /**
     * Holds 0 for disconnected, 1 for connecting and 2 for connected, the same values as the
     * companion constants; it is written both from listener callbacks and from connectWebSocket.
     */
    private var state = 0
    /**
     * Counts consecutive retries for the backoff in scheduleReconnect and is reset to 0 in onOpen,
     * so a successful connection restarts the delay at its shortest.
     */
    private var reconnectAttempts = 0
    /**
     * Bound to the main looper, so each delayed reconnect runs connectWebSocket on the main
     * thread.
     */
    private val reconnectHandler = Handler(Looper.getMainLooper())
    private var client: OkHttpClient? = null

    private val TAG = SocketService::class.java.simpleName

    /**
     * True between onBind and onUnbind; scheduleReconnect checks it and does nothing while it is
     * false.
     */
    var isAppInForeground = false


    /**
     * Synchronized so that the check of state and the switch to connecting happen together when a
     * posted reconnect and another caller overlap.
     */
    @Synchronized
    private fun connectWebSocket() {
        // Returns while a connection is pending or open, so a repeated call cannot open a parallel
        // socket.
        if (state == 2 || state == 1) {
            return
        }
        // URL deines WebSocket Servers
        val url = "wss://ws.norvivan.com"
        Logger.log(TAG, Log.DEBUG, "buildconfig not server ")
        // Appends the ws path without doubling the slash: a base ending in a slash gets only "ws",
        // otherwise "/ws" is added.
        val realUrl = if (url.endsWith("/")) url +"ws" else "$url/ws"
        Logger.log(TAG, Log.DEBUG, "connecting to $realUrl")

        // Marked as connecting before the request is built, so a call that arrives meanwhile hits
        // the guard above.
        state = 1

        val request: Request = Request.Builder()
            .url(realUrl)
            .build()

        // Each connection gets a fresh SocketListener, whose callbacks then update state and
        // trigger authentication or reconnection.
        webSocket = client?.newWebSocket(request, SocketListener()) as RealWebSocket?
    }

    override fun onBind(intent: Intent): IBinder {
        Logger.log(TAG, Log.DEBUG, "service bound!")
        // Binding is treated as the app being visible, which allows scheduleReconnect to retry.
        isAppInForeground = true
        return mBinder
    }

    override fun onCreate() {
        super.onCreate()

        // Loaded before connecting because authenticate, called from onOpen, reads the token, JWT
        // and active UCR from it.
        bestandsdaten = Bestandsdaten.getInstance(this, false)

        // A read and write timeout of 0 means OkHttp never times out, so an idle but open socket
        // is kept; only the connect step is limited to 10 seconds, and a timeout there ends in
        // onFailure.
        client = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(0, TimeUnit.MILLISECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .build()


        connectWebSocket()
    }

    override fun onDestroy() {
        Logger.log(TAG, Log.DEBUG, "onDestroy")
        // 1000 is the WebSocket code for a normal closure.
        webSocket?.close(1000, "Service destroyed")
        state = 0

        // Drops any pending reconnect so that connectWebSocket does not run after the service is
        // destroyed.
        reconnectHandler.removeCallbacksAndMessages(null)

        super.onDestroy()
    }

    override fun onStartCommand(
        intent:Intent?,
        flags:Int,
        startId:Int
    ): Int{
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and so reconnects.
        return Service.START_STICKY
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Logger.log(TAG, Log.DEBUG, "onUnbind")
        isAppInForeground = false
        return super.onUnbind(intent)
    }

    private fun authenticate() {
        // Reloads the store if it is missing, because authenticate can run from a listener
        // callback.
        if (bestandsdaten == null) {
            bestandsdaten = Bestandsdaten.getInstance(this, false)
        }
        // The token check compares against a fixed marker string; when it matches, nothing is
        // sent.
        if (bestandsdaten?.accessToken == "Error!") {
            Logger.log(this.TAG, Log.DEBUG, "Auth skipped: no token or no socket")
            return
        }
        if (webSocket == null) {
            Logger.log(this.TAG, Log.DEBUG, "Auth skipped: no token or no socket")
            return
        }

        // Sends a frame shaped as {"type":"authenticate","payload":{"jwt":...,"ucr":...}}, and a
        // JSON build error is only logged.
        try {
            val authMessage = JSONObject()
            authMessage.put("type", "authenticate")

            val payload = JSONObject()
            payload.put("jwt", bestandsdaten?.getJWT(true))
            payload.put("ucr", bestandsdaten?.activeUCR)

            authMessage.put("payload", payload)

            webSocket?.send(authMessage.toString())
            Logger.log(this.TAG, Log.DEBUG, "Auth sent")

        } catch (e: JSONException) {
            Logger.log(this.TAG, Log.ERROR, "Auth JSON error: ${e.message}")
        }
    }

    inner class SocketBinder : Binder() {
    }

    /**
     * Receives OkHttp callbacks for the socket created in connectWebSocket and moves the shared
     * state between 0, 1 and 2.
     */
    private inner class SocketListener : WebSocketListener() {
        override fun onOpen(
            webSocket: WebSocket,
            response: okhttp3.Response,
        ) {
            Logger.log(
                    this@SocketService.TAG, Log.DEBUG, "WebSocket Open!"
                )
            // Marks the link as connected and resets the backoff before sending authentication,
            // because the server expects the auth frame first.
            state = 2
            reconnectAttempts = 0
            authenticate()
        }

        override fun onMessage(
            webSocket: WebSocket,
            text: String,
        ) {
            Logger.log(
                    this@SocketService.TAG, Log.DEBUG, "Message received: $text"
                )
            try {
                val json = JSONObject(text)

                // optString yields an empty string when "type" is missing, which matches no
                // branch, and opt may return any JSON type or null, so each branch checks the
                // payload type before use.
                val type = json.optString("type")
                val payload = json.opt("payload")

                // Message types not listed here are ignored without logging beyond the receipt
                // line above.
                when (type) {
                    "init" -> Logger.log(TAG, Log.DEBUG, "init received")
                    "subscribed" -> {
                        Logger.log(TAG, Log.DEBUG, "subscribed!")
                        if (payload is JSONObject) {
                            Logger.log(TAG, Log.DEBUG, payload.toString())
                        }
                    }

                    "jwtExpired" -> {
                        Logger.log(TAG, Log.ERROR, "jwtExpired")
                        // Puts the state back to connecting until a new JWT has been fetched and
                        // sent.
                        state = 1
                        val applicationContext: Context? = this@SocketService.applicationContext
                        if (applicationContext == null || bestandsdaten == null) return
                        val handler: ServiceHandler = ServiceHandler(applicationContext)
                        val body: JSONObject = JSONObject()
                        body.put("accesskey", bestandsdaten?.accessToken)

                        // Fetches a new JWT with a body of {"accesskey": token}; this runs on the
                        // listener's thread, so later messages wait until it returns.
                        val response = handler.makeServiceCall(
                            2,
                            "https://app.norvivan.com/api/v2/auth/jwt",
                            body.toString(),
                            false
                        )

                        if (response == null) return
                        val resCode = response.second

                        // Any status other than 200 ends the refresh silently, leaving state at 1
                        // until the socket closes or fails.
                        if (resCode != 200) {
                            return
                        }
                        try {
                            val jsonObject = JSONObject(response.first.toString())
                            // Only a response with success true stores the new JWT from "data" and
                            // re-sends the authenticate frame.
                            if (jsonObject.getBoolean("success")) {
                                bestandsdaten?.setJWT(jsonObject.getJSONObject("data"))
                                Logger.log(TAG, Log.DEBUG, "got new jwt!")
                                authenticate()
                            }
                        } catch (e: JSONException) {
                            Logger.log(TAG, Log.ERROR, "jwt refresh JSON error: ${e.message}")
                        }
                    }

                    "user-message", "cluster-message" -> {
                        if (payload is JSONObject) {
                            Logger.log(TAG, Log.DEBUG, type)
                            if (!payload.has("message")) return

                            try {
                                val messageChannelId: Int
                                val lmu: Long
                                var lastReadMessage: Int

                                var ucr: Int = -1

                                // Finds the target UCR: user messages carry it directly, while
                                // cluster messages map the cluster id to the first central UCR
                                // with that cluster_id, for example cluster 7 gives the id of the
                                // UCR whose cluster_id is 7.
                                if (type == "user-message") {
                                    ucr = payload.optInt("ucr")
                                } else {
                                    val cluster = payload.optInt("cluster")
                                    if (cluster > 0) {
                                        val iterator = bestandsdaten?.centralUCRs
                                        iterator?.find { u -> u != null && u.cluster_id == cluster }
                                            ?.let { u -> ucr = u.id }
                                    }
                                }

                                // A UCR of 0 or below, or one without a central channel object,
                                // drops the message.
                                if (ucr > 0) {
                                    var mco: Messengerchannelobject? = null
                                    mco = bestandsdaten?.getCentralMCobject(ucr)

                                    if (mco == null) return

                                    val message = payload.getJSONObject("message")

                                    val messageChannel = payload.optJSONObject("message_channel")


                                    messageChannelId = message.optInt("message_channel_id")
                                    lmu = message.optLong("ts_update")

                                    // Needs both a positive channel id and a positive ts_update;
                                    // otherwise the message is only stored, without any broadcast.
                                    if (messageChannelId > 0 && lmu > 0) {
                                        // Uses the channel's message_count as the last read
                                        // position, or -1 when the channel or the field is absent.
                                        lastReadMessage =
                                            messageChannel?.optInt("message_count", -1) ?: -1

                                        // A positive result from update sends an all-false data
                                        // broadcast, separate from the messages broadcast below.
                                        if (mco.update(lmu, messageChannelId, lastReadMessage) > 0) {
                                            broadcast(false, false, false, false)
                                        }
                                        val newIntent = Intent()
                                        newIntent.setAction("ACTION_NEW_DATA")
                                        newIntent.putExtra("messages", true)
                                        newIntent.setPackage(this@SocketService.packageName)

                                        val jsonUserMessages = bestandsdaten
                                        val jsonUserMessagePut =
                                            JSONObject().put(message.getInt("id").toString(), message)

                                        // Stores the message keyed by its id on a new thread and
                                        // broadcasts only after the store, so receivers read the
                                        // saved message; a missing store is reported to Sentry
                                        // instead.
                                        if (jsonUserMessages == null) {
                                            Logger.log("Message", Log.ERROR, "bestandsdaten null during put to json")
                                            Sentry.captureException(NullPointerException("Bestandsdaten ptj"))
                                        } else Thread {
                                            // store the message off the main thread, then notify the app
                                            Message.putToJSON(jsonUserMessages, jsonUserMessagePut)
                                            this@SocketService.sendBroadcast(newIntent)
                                        }.start()
                                    } else {
                                        // This path stores the message on the listener's thread.
                                        Logger.log(
                                            TAG, Log.ERROR, "on message <= 0 " + messageChannelId + " " + lmu
                                        )
                                        Message.putToJSON(
                                            bestandsdaten,
                                            JSONObject().put(message.getInt("id").toString(), message)
                                        )
                                    }
                                }
                            } catch (e: JSONException) {
                                Sentry.captureException(e)
                            }
                        }

                    }

                    "user-status" -> {
                        Logger.log(TAG, Log.DEBUG, "user_status!")

                        if (payload is JSONObject) {
                            Logger.log(TAG, Log.DEBUG, payload.toString())

                            // Saves the payload under "status" for its UCR, using -1 when "ucr" is
                            // absent, then signals a status change.
                            bestandsdaten?.setStatusdata(
                                payload.optInt("ucr", -1), "status", payload
                            )
                            broadcast(false, false, false, true)
                        }
                    }

                    "user-statusplan" -> {
                        Logger.log(TAG, Log.DEBUG, "user_statusplan!")

                        if (payload is JSONObject) {
                            Logger.log(TAG, Log.DEBUG, payload.toString())

                            // Saves the plan, reloads calendar data from today for the active UCR
                            // when there is one, and signals calendar and status.
                            bestandsdaten?.setStatusplanData(payload)
                            val idForFetch = bestandsdaten?.activeUCR
                            if (idForFetch != null) bestandsdaten?.fetchCalendarData(Date(), idForFetch)
                            broadcast(false, true, false, true)
                        }
                    }

                    "cluster-monitor" -> {
                        Logger.log(TAG, Log.DEBUG, "cluster_monitor")
                        broadcast(true, false, false, false)
                    }

                    "cluster-vehicle" -> {
                        Logger.log(TAG, Log.DEBUG, "vehicle")
                        if (payload is JSONObject) {
                            try {
                                Logger.log(TAG, Log.DEBUG, payload.toString())
                                // getInt and getJSONObject throw when "cluster" or "vehicle" is
                                // missing; the catch logs and reports that case, and no broadcast
                                // is sent.
                                bestandsdaten?.setFMSStatusdata(
                                    payload.getInt("cluster"),
                                    payload.getJSONObject("vehicle")
                                )
                                broadcast(true, false, true, false)
                            } catch (e: JSONException) {
                                Logger.log(TAG, Log.ERROR, "cluster vehicle $e")
                                Sentry.captureException(e)
                            }
                        }
                    }

                    "cluster-pull" -> {
                        Logger.log(TAG, Log.DEBUG, "cluster_pull")
                        bestandsdaten?.let {
                            val ts = it.pullTimestamp
                            // Moves the pull timestamp back by 60 so the next pull overlaps the
                            // last one, for example 1000 becomes 940; a value of 0 or below is set
                            // to 0.
                            val newTs = if (ts > 0L) ts - 60L else 0L
                            it.pullTimestamp = newTs
                        }

                        // Runs the pull synchronously and forwards its result intent only when it
                        // reports success.
                        val intent = ServiceHandler(this@SocketService.applicationContext).pull()
                        if (intent != null && intent.getBooleanExtra("success", false)) {
                            broadcast(intent)
                        }
                    }
                }
            } catch (e: JSONException) {
                Logger.log(
                        this@SocketService.TAG, Log.ERROR, "Message parse error: ${e.message}"
                    )
            }

        }

        override fun onFailure(
            webSocket: WebSocket,
            t: Throwable,
            response: Response?,
        ) {
            Logger.log(
                    this@SocketService.TAG, Log.ERROR, "WebSocket Failure: ${t.message}"
                )
            // Resetting to 0 lets the next connectWebSocket pass its guard.
            state = 0
            scheduleReconnect()
        }

        override fun onClosed(
            webSocket: WebSocket,
            code: Int,
            reason: String,
        ) {
            Logger.log(
                    this@SocketService.TAG, Log.DEBUG, "WebSocket Closed: $reason"
                )
            state = 0
            scheduleReconnect()
        }
    }
    /**
     * Posts one delayed connectWebSocket call, growing the delay with each attempt; nothing is
     * scheduled while no client is bound.
     */
    private fun scheduleReconnect() {
        Logger.log(TAG, Log.DEBUG, "scheduleReconnect")

        if (!isAppInForeground) {
            Logger.log(TAG, Log.DEBUG, "App in background , skipping reconnect")
            return
        }
        // Delay is 3000 ms times 2 to the power of attempts minus 1, with the exponent capped at
        // 7: attempt 1 waits 3000 ms, attempt 3 waits 12000 ms, and attempt 7 waits 192000 ms.
        reconnectAttempts++
        // Exponential Backoff
        val idleTimeMs = (1L shl Math.min(reconnectAttempts - 1, 7)) * 3000L
        // Limit: 5 MIN
        val maxWaitMs = if (idleTimeMs > 5 * 60 * 1000L) 5 * 60 * 1000L else idleTimeMs
        // Jitter: V Prevent Thundering Herd V
        val jitterMs = Random().nextInt(15000).toLong()
        val scheduledVal = maxWaitMs + jitterMs


        Logger.log(TAG, Log.DEBUG, "scheduleReconnect attempt $reconnectAttempts")
        // Clears any earlier pending retry, so at most one reconnect waits in the handler.
        reconnectHandler.removeCallbacksAndMessages(null)
        reconnectHandler.postDelayed({ connectWebSocket() }, scheduledVal)
    }
    /**
     * Builds the generic ACTION_NEW_DATA intent with success set to true and four flags telling
     * receivers which data sets changed.
     */
    private fun broadcast(monitor: Boolean, calendar: Boolean, vehicle: Boolean, status: Boolean) {
        val newIntent = Intent()
        newIntent.setAction("ACTION_NEW_DATA")
        newIntent.putExtra("success", true)
        newIntent.putExtra("monitor", monitor)
        newIntent.putExtra("calendar", calendar)
        newIntent.putExtra("vehicle", vehicle)
        newIntent.putExtra("status", status)

        broadcast(newIntent)
    }

    private fun broadcast(intent: Intent) {
        Logger.log(this@SocketService.TAG, Log.DEBUG, "broadcast $packageName")
        // Limiting the intent to this app's package keeps the broadcast inside the app.
        intent.setPackage(packageName)
        sendBroadcast(intent)
    }

    /**
     * Lists the allowed state values for lint checks only; source retention keeps it out of the
     * compiled class.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED)
    private annotation class State

    companion object {
        private const val STATE_CONNECTED = 2
        private const val STATE_CONNECTING = 1
        private const val STATE_DISCONNECTED = 0
    }
}
