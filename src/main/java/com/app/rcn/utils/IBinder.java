/*
 * Contract for an object that carries a name and a date, each readable and settable.
 */
package com.app.rcn.utils;

import java.util.Date;

public interface IBinder {
    public String getName();

    public void setName(String name);

    public Date getDate();

    public void setDate(Date date);
}
