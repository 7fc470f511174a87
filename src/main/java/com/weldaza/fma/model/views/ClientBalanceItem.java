package com.weldaza.fma.model.views;

import com.weldaza.fma.model.Visit;

import java.util.ArrayList;
import java.util.List;

/**
 * The balance row of the account screen: the client's account balance and the visits not paid
 * for yet.
 */
public class ClientBalanceItem {

    private double balance;
    private List<Visit> unpaidClasses = new ArrayList<>();

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public List<Visit> getUnpaidClasses() {
        return unpaidClasses;
    }

    /**
     * Keeps a copy, so later changes to the caller's list do not reach the row.
     */
    public void setUnpaidClasses(List<Visit> unpaidClasses) {
        this.unpaidClasses = unpaidClasses == null ? new ArrayList<Visit>() : new ArrayList<>(unpaidClasses);
    }
}
