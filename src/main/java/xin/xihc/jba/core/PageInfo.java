/*
 * Immutable page request of 1-based page number and page size, from which JbaTemplate derives
 * LIMIT and OFFSET.
 */
package xin.xihc.jba.core;

/**
 * 分页信息
 */
public class PageInfo {

    /** 页码，从1开始 */
    private final int pageNum;
    private final int pageSize;

    public PageInfo(int pageNum, int pageSize) {
        this.pageNum = pageNum;
        this.pageSize = pageSize;
    }

    public int getPageNum() {
        return pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }
}
