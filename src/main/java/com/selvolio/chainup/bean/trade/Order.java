/*
 * One order: an id, a side, two coin names, then price, volume, dealVolume, remainVolume, avgPrice
 * and totalPrice as strings, a status code with its text, and creation time both as text
 * (createdAt) and as a long (timeLong). Serializable, and every field is a primitive or a String,
 * so a whole order can go into an Intent.
 */
package com.selvolio.chainup.bean.trade;

import java.io.Serializable;

public class Order implements Serializable {
    private int id;
    private String side;
    private String baseCoin;
    private String countCoin;
    private String price;
    private String volume;
    private String dealVolume;
    private String remainVolume;
    private String avgPrice;
    private String totalPrice;
    private String statusText;
    private String createdAt;
    private int status;
    private long timeLong;

    public int getId() {
        return id;
    }

    public String getSide() {
        return side;
    }

    public String getBaseCoin() {
        return baseCoin;
    }

    public String getCountCoin() {
        return countCoin;
    }

    public String getPrice() {
        return price;
    }

    public String getVolume() {
        return volume;
    }

    public String getDealVolume() {
        return dealVolume;
    }

    public String getRemainVolume() {
        return remainVolume;
    }

    public String getAvgPrice() {
        return avgPrice;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Being a long, timeLong can be compared or sorted without parsing createdAt.
     */
    public long getTimeLong() {
        return timeLong;
    }
}
