/*
 * A coin name fixed at construction plus a selected flag that can be changed afterwards.
 */
package com.selvolio.chainup.bean.coin;

public class CoinBean {
    private String name;
    private boolean selected;

    public CoinBean(String name, boolean selected) {
        this.name = name;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
