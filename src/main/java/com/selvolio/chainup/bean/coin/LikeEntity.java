/*
 * Takes a LikeBean in setLikeBean but hands it back as a String.
 */
package com.selvolio.chainup.bean.coin;

public interface LikeEntity {
    String getLikeBean();

    void setLikeBean(LikeBean likeBean);
}
