/*
 * Holds the parameters of a list-all request with preset defaults: detail true, sort "oldest" and
 * no continuation token, while the constructor demands an entry count.
 */
package com.galvitro.lib.http.entity;

public class ListAllParameters extends Parameters {
    /**
     * Stays null until setContinuationToken is called, since the constructor leaves it unset.
     */
    private String continuationToken;
    private int entryCount = 0;
    private boolean detail = true;
    private String sort = "oldest";

    public ListAllParameters(int entryCount) {
        this.entryCount = entryCount;
    }

    public int getEntryCount() {
        return entryCount;
    }

    public void setEntryCount(int entryCount) {
        this.entryCount = entryCount;
    }

    public String getContinuationToken() {
        return continuationToken;
    }

    public void setContinuationToken(String continuationToken) {
        this.continuationToken = continuationToken;
    }

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    public boolean getDetail() {
        return this.detail;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getSort() {
        return this.sort;
    }
}
