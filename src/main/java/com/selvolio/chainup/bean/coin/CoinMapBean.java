/*
 * A trading pair identified by symbol, with a display name, price and volume precisions, and the
 * mutable selected and add flags. equals and hashCode use symbol alone, so beans with the same
 * symbol but different flags count as equal in lists and sets.
 */
package com.selvolio.chainup.bean.coin;

import java.io.Serializable;

public class CoinMapBean implements Serializable {
    private String symbol;
    private String name;
    private int pricePrecision;
    private int volumePrecision;
    private boolean selected;
    private boolean add;

    /**
     * This constructor leaves both precisions at 0 and both flags false.
     */
    public CoinMapBean(String symbol, String name) {
        this.symbol = symbol;
        this.name = name;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getName() {
        return name;
    }

    public int getPricePrecision() {
        return pricePrecision;
    }

    public int getVolumePrecision() {
        return volumePrecision;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isAdd() {
        return add;
    }

    public void setAdd(boolean add) {
        this.add = add;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CoinMapBean && symbol != null && symbol.equals(((CoinMapBean) o).symbol);
    }

    @Override
    public int hashCode() {
        // A null symbol hashes to 0; any other uses String.hashCode, which matches equals
        // comparing symbols.
        return symbol == null ? 0 : symbol.hashCode();
    }

    @Override
    public String toString() {
        return "CoinMapBean{symbol='" + symbol + "', name='" + name + "'}";
    }
}
