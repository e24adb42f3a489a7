package com.selvolio.chainup.bean.trade;

import java.util.List;

/**
 * Wraps a read-only list of Order objects.
 */
public class EntrustBean {
    private List<Order> orderList;

    public List<Order> getOrderList() {
        return orderList;
    }
}
