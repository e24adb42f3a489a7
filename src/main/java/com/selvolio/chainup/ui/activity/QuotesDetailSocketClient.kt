/*
 * Drives the quotes-detail WebSocket. Once the connection opens, it sends four subscription
 * messages built by the activity. Each binary frame is gunzipped to text, answered with a pong
 * when it carries a ping, and then handed to the activity's handleData.
 */
package com.selvolio.chainup.ui.activity

import android.util.Log
import com.selvolio.chainup.util.GZIPUtils
import java.net.URI
import java.nio.ByteBuffer
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

class QuotesDetailSocketClient(private val activity: QuotesDetailActivity, uri: URI) : WebSocketClient(uri) {

    override fun onOpen(handshakedata: ServerHandshake?) {
        Log.i("test", "onOpen")

        // 连接建立后发送一次各项订阅请求
        Thread {
            // Re-checks the connection because the thread may run after it has already closed.
            if (isOpen) {

                activity.mSocketClient.send(activity.getHistorySendMsg(activity.time))

                activity.mSocketClient.send(activity.getTransactionSendMsg())

                activity.mSocketClient.send(activity.getHistoryNewSendMsg())

                activity.mSocketClient.send(activity.getOneDayQuotesSendMsg())

            }
        }.start()

    }

    override fun onClose(code: Int, reason: String?, remote: Boolean) {
        Log.i("test", "onClose")
    }

    override fun onMessage(bytes: ByteBuffer?) {
        super.onMessage(bytes)

        val msg = GZIPUtils.uncompressToString(bytes?.array())
        //回传心跳包
        if (msg.contains("ping")) {//如果onMessage返回信息中包含"ping",则返回一个pong的心跳包
            // Every "ping" substring is swapped for "pong", so the reply keeps the rest of the
            // message; for example, {"ping":123} becomes {"pong":123}.
            val pong = msg.replace("ping", "pong")
            Log.i("TAG", "=======ws：返回内容====$pong")
            activity.mSocketClient.send(pong)
        }
        activity.handleData(msg)
    }

    override fun onMessage(message: String?) {
        Log.i("test", "onMessage")
    }

    override fun onError(ex: Exception?) {
        Log.i("test", "onError")
    }
}
