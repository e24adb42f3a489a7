// Stand-in for the exchange's market data source: what the market WebSocket stand-in (MarketSocket) reads.
// The REST stand-in's state implements it, so both servers show the same pairs, prices, trades and book.
package com.selvolio.chainup.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.List;

public interface MarketState {
    /** Pair symbols in lower case, e.g. "btcusdt". */
    List<String> symbols();

    /** 24 h quote of a pair: open, high, low, close, vol, amount, rose (fraction). */
    JsonObject ticker(String sym);

    /** The last n K-line rows of a period, oldest first: {id (seconds), open, high, low, close, vol, amount}. */
    JsonArray klines(String sym, String period, int n);

    /** The latest n trades, newest first: {id, side ("BUY"/"SELL"), price, vol, amount, ts, ds}. */
    JsonArray trades(String sym, int n);

    /** The book: {"asks":[[price, amount],...], "buys":[[price, amount],...]}. */
    JsonObject depth(String sym);
}
