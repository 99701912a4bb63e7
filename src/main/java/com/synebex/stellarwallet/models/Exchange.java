/*
 * Plain data holder for one exchange entry; every field, including the creation and update times,
 * is a public string.
 */
package com.synebex.stellarwallet.models;

public class Exchange {
    public String id;
    public String name;
    public String address;
    public String memo;
    public String logo;
    public String website;
    public String createAt;
    public String updateAt;
}
