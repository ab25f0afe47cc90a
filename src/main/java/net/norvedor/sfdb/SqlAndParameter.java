/*
 * Pairs an SQL string with its named-parameter values, as SqlBuilder's findAll, count and insert
 * return them; the Map constructor wraps the map in a MapSqlParameterSource.
 */
package net.norvedor.sfdb;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Sql语句与Sql语句参数
 */
@Getter
@Builder
@AllArgsConstructor
public class SqlAndParameter {
    /**
     * Sql语句
     */
    private String sql;
    /**
     * Sql语句参数
     */
    private MapSqlParameterSource parameter;

    public SqlAndParameter(String sql, Map<String, Object> params) {
        this(sql, new MapSqlParameterSource(params));
    }
}
