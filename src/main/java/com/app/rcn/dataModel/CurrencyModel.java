package com.app.rcn.dataModel;

/**
 * One currency row: its code, the amount text shown for it, and whether it is the chosen one.
 */
public class CurrencyModel {

    private String code;
    private String amount;
    private boolean isSelected;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
