/*
 * An outer class whose only member is a nested Type holding a title.
 */
package com.selvolio.chainup.bean.dev;

public class MessageBean {

    public static class Type {
        private String title;

        public String getTitle() {
            return title;
        }
    }
}
