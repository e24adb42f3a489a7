/*
 * Market screen content: a list of adverts (imageUrl, httpUrl, title) and one notice (title,
 * content), all read-only strings.
 */
package com.selvolio.chainup.bean.market;

import java.util.List;

public class MarketImgBean {
    private List<Advert> cmsAdvertList;
    private Notice noticeInfo;

    /**
     * Returns the stored list itself, so a missing list comes back null and edits reach the bean.
     */
    public List<Advert> getCmsAdvertList() {
        return cmsAdvertList;
    }

    public Notice getNoticeInfo() {
        return noticeInfo;
    }

    public static class Advert {
        private String imageUrl;
        private String httpUrl;
        private String title;

        public String getImageUrl() {
            return imageUrl;
        }

        public String getHttpUrl() {
            return httpUrl;
        }

        public String getTitle() {
            return title;
        }
    }

    public static class Notice {
        private String title;
        private String content;

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }
    }
}
