/*
 * Holds a page number, page size and total row count, and derives the row offset, the last page
 * and a window of page numbers to show. The page and limit getters clamp bad values to page 1 and
 * a limit of 20, and every derived value reads those getters instead of the raw fields.
 */
package net.norvedor.sfdb;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分页查询对象类
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Pagination {
    /**
     * 页码
     */
    protected long page;
    /**
     * 每页条数
     */
    protected long limit;
    /**
     * 总条数
     */
    protected long total = 0;

    /**
     * 获取页码
     * @return 页码
     */
    public long getPage() {
        return page < 1 ? 1 : page;
    }

    /**
     * 获取每页条数
     * @return 每页条数
     */
    public long getLimit() {
        return limit < 1 ? 20 : limit;
    }

    /**
     * 获取偏移量
     * @return 偏移量
     */
    @JsonIgnore
    public long getOffset() {
        // Page 3 with limit 20 gives (3 - 1) * 20 = 40.
        return (getPage() - 1) * getLimit();
    }

    /**
     * 默认取9个页码
     * @return
     */
    @JsonIgnore
    public List<Long> getNumbers() {
        return this.getNumbers(9);
    }

    /**
     * 获取最后一页
     * @return
     */
    @JsonIgnore
    public long getMaxPage(){
        // Rounds up: total 45 with limit 20 gives 2, plus 1 for the remainder, so 3. A total of 0
        // gives 0.
        long maxPage = getTotal() / getLimit();
        maxPage += getTotal() % getLimit() == 0 ? 0 : 1;
        return maxPage;
    }

    /**
     * 取页码列表
     * @param buttonCount 页码个数
     * @return List<Long>
     */
    @JsonIgnore
    public List<Long> getNumbers(int buttonCount) {
        List<Long> list = new LinkedList<>();
        if (this.getTotal() < 1) {
            return list;
        }
        long maxPage = getMaxPage();
        // Puts buttonCount / 2 pages before the current one and (buttonCount - 1) / 2 after it.
        // Near the end, the window slides left: buttonCount 9, page 10, maxPage 12 gives start 6
        // and end 14, so start becomes 4, and the list is 4 to 12.
        long start = Math.max(this.getPage() - buttonCount / 2, 1);
        long end = getPage() + (buttonCount - 1) / 2;
        if (end > maxPage) {
            start = start - (end - maxPage);
        }
        start = start < 1 ? 1 : start;

        for (int i = 0; i < buttonCount; i++) {
            list.add(start);
            // Stops early when there are fewer pages than buttons: with a maxPage of 3, the list
            // is 1, 2, 3.
            if (start == maxPage) {
                break;
            }
            start++;
        }
        return list;
    }

    /**
     * Fields left unset stay 0, which the getters read as page 1 and limit 20.
     */
    public static PaginationBuilder builder() {
        return new PaginationBuilder();
    }

    public static class PaginationBuilder {
        private long page;
        private long limit;
        private long total;

        PaginationBuilder() {
        }

        public PaginationBuilder page(long page) {
            this.page = page;
            return this;
        }

        public PaginationBuilder limit(long limit) {
            this.limit = limit;
            return this;
        }

        public PaginationBuilder total(long total) {
            this.total = total;
            return this;
        }

        public Pagination build() {
            return new Pagination(page, limit, total);
        }

        @Override
        public String toString() {
            return "Pagination.PaginationBuilder(page=" + page + ", limit=" + limit + ", total=" + total + ")";
        }
    }
}
