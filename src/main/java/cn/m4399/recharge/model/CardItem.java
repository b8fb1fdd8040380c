/*
 * Pairs a channel id with its display name; both fields are public and mutable.
 */
package cn.m4399.recharge.model;

public class CardItem {

    public int id;
    public String name;

    public CardItem(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
