/*
 * Checks the SQL text and parameter maps SqlBuilder produces, with no database involved: ? counts
 * must match the values given, limit and offset render as MySQL's offset-count form, and values
 * from multi-row inserts, joins and nested groups each keep a distinct parameter name.
 */
package net.norvedor.sfdb;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The rules that the SQL text rests on, read without a database.
 */
class SqlBuilderTest {

    @Test
    void questionMarksMustMatchTheValues() {
        // Either too few or too many values for the ? marks throws.
        assertThrows(RuntimeException.class, () -> SqlBuilder.table("t").where("a = ? AND b = ?", 1).findAll());
        assertThrows(RuntimeException.class, () -> SqlBuilder.table("t").where("a = ?", 1, 2).count());
    }

    @Test
    void limitTakesTheOffsetCountForm() {
        assertEquals("SELECT * FROM `t` LIMIT 20, 10", SqlBuilder.table("t").limit(20, 10).findAll().getSql());
        assertEquals("SELECT * FROM `t` LIMIT 10", SqlBuilder.table("t").limit(10).findAll().getSql());
        // An offset without a limit renders no LIMIT clause.
        assertEquals("SELECT * FROM `t`", SqlBuilder.table("t").offset(5).findAll().getSql());
    }

    @Test
    void multiRowInsertKeepsEveryRowsValues() {
        SqlAndParameter sp = SqlBuilder.table("t").insert(IntStream.range(0, 12)
                .mapToObj(i -> Map.<String, Object>of("a", i, "a1", i)).collect(Collectors.toList()));
        // 12 rows of 2 columns give 24 values, so no row overwrites another, even with one column
        // name a prefix of the other.
        assertEquals(24, sp.getParameter().getValues().size());
    }

    @Test
    void joinOnValuesAndGroupValuesStayApartFromWhereValues() {
        SqlAndParameter sp = SqlBuilder.table("a").where("a.x = ?", 1)
                .join("b", "b.id = a.id AND b.y = ?", 2).leftJoin("c", "c.z = ?", 3)
                .where(q -> q.where("a.v = ?", 4).orWhere(r -> r.where("a.w = ?", 5))).findAll();
        // Inner join values are named with #j, left join values with ##j, and group values carry
        // their nested positions, so no name clashes with a top-level where value.
        assertEquals("SELECT * FROM `a` JOIN b ON b.id = a.id AND b.y = :#j0 LEFT JOIN c ON c.z = :##j0"
                + " WHERE a.x = :#4 AND (a.v = :#2#1 OR (a.w = :#2#0#0 ) )", sp.getSql());
        assertEquals(Map.of("#j0", 2, "##j0", 3, "#2#1", 4, "#2#0#0", 5, "#4", 1), sp.getParameter().getValues());
    }
}
