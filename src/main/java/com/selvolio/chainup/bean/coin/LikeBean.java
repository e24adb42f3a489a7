package com.selvolio.chainup.bean.coin;

import java.util.List;

/**
 * Wraps a list of CoinMapBean likes, passed in at construction and returned as is.
 */
public class LikeBean {
    private List<CoinMapBean> likes;

    public LikeBean(List<CoinMapBean> likes) {
        this.likes = likes;
    }

    public List<CoinMapBean> getLikes() {
        return likes;
    }
}
