/*
 * Quote message: a channel, a timestamp and a Tick holding one symbol's figures as strings. symbol
 * and name have setters, so they can be set apart from the figures.
 */
package com.selvolio.chainup.bean;

public class QuotesData {
    private String channel;
    private String ts;
    private Tick tick;

    public String getChannel() {
        return channel;
    }

    public String getTs() {
        return ts;
    }

    public Tick getTick() {
        return tick;
    }

    public static class Tick {
        private String symbol;
        private String name;
        private String amount;
        private String open;
        private String high;
        private String low;
        private String close;
        private String vol;
        private String rose;

        /**
         * Copies amount, open, high, low, close, vol and rose from tick but keeps this tick's
         * symbol and name, so an entry keeps its identity while its figures change. A null tick
         * throws NullPointerException on the first field read, and fields are copied by reference.
         */
        public void updateTick(Tick tick) {
            amount = tick.amount;
            open = tick.open;
            high = tick.high;
            low = tick.low;
            close = tick.close;
            vol = tick.vol;
            rose = tick.rose;
        }

        public String getSymbol() {
            return symbol;
        }

        public void setSymbol(String symbol) {
            this.symbol = symbol;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAmount() {
            return amount;
        }

        public String getOpen() {
            return open;
        }

        public String getHigh() {
            return high;
        }

        public String getLow() {
            return low;
        }

        public String getClose() {
            return close;
        }

        public String getVol() {
            return vol;
        }

        public String getRose() {
            return rose;
        }

        @Override
        public String toString() {
            return "Tick{symbol='" + symbol + "', name='" + name + "', amount='" + amount + "', open='" + open + "', high='" + high + "', low='" + low + "', close='" + close
                    + "', vol='" + vol + "', rose='" + rose + "'}";
        }
    }
}
