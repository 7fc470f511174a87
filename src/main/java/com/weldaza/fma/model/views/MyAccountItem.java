package com.weldaza.fma.model.views;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the account screen: its kind and the data it shows.
 */
public class MyAccountItem<T> {

    /**
     * The kinds of rows: the user's details, the balance, and one per pricing option.
     */
    public enum MyAccountType {
        ClientInfo, BalanceInfo, AccountService
    }

    private T data;
    private MyAccountType type;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public MyAccountType getType() {
        return type;
    }

    public void setType(MyAccountType type) {
        this.type = type;
    }

    /**
     * One row of the given kind per element, in order.
     */
    public static <T> List<MyAccountItem<T>> createList(List<T> elements, MyAccountType type) {
        List<MyAccountItem<T>> items = new ArrayList<>();
        for (T element : elements) {
            MyAccountItem<T> item = new MyAccountItem<>();
            item.setData(element);
            item.setType(type);
            items.add(item);
        }
        return items;
    }
}
