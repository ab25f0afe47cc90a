/*
 * Checks Pagination's defaults, offset, page count and page-number window, and that JSON output
 * carries only the three input properties.
 */
package net.norvedor.sfdb;

import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PaginationTest {

    @Test
    void pagingArithmetic() {
        // Page 0 and limit 0 fall back to 1 and 20; 45 rows at 20 per page need 3 pages, rounding
        // up.
        Pagination defaults = new Pagination(0, 0, 45);
        assertEquals(1, defaults.getPage());
        assertEquals(20, defaults.getLimit());
        assertEquals(0, defaults.getOffset());
        assertEquals(3, defaults.getMaxPage());
        assertEquals(List.of(1L, 2L, 3L), defaults.getNumbers());
        // Offset is (7 - 1) × 10 = 60 and 200 / 10 gives 20 pages; the default window holds nine
        // numbers with 7 in the middle, 3 to 11.
        Pagination page = Pagination.builder().page(7).limit(10).total(200).build();
        assertEquals(60, page.getOffset());
        assertEquals(20, page.getMaxPage());
        assertEquals(List.of(3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L), page.getNumbers());
        // Near the last page the window of four stops at 20 rather than running past it.
        assertEquals(List.of(17L, 18L, 19L, 20L), Pagination.builder().page(20).limit(10).total(200).build().getNumbers(4));
        assertEquals(List.of(), new Pagination(1, 10, 0).getNumbers());
    }

    @Test
    void jacksonWritesOnlyPageLimitAndTotal() throws Exception {
        // Offset, max page and numbers are left out, since they are derived from these three.
        assertEquals("{\"page\":1,\"limit\":20,\"total\":45}", new ObjectMapper().writeValueAsString(new Pagination(0, 0, 45)));
    }
}
