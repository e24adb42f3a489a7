/*
 * One chart bar: a public long id and six public float fields, with no accessors.
 */
package com.selvolio.chainup.klinechart.bean;

public class KLineBean {
    public long id;
    public float open;
    public float close;
    public float high;
    public float low;
    public float vol;
    public float amount;
}
