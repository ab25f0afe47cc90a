/*
 * Builds MySQL-style SQL text and a Spring MapSqlParameterSource for one table through a fluent
 * chain. table() or create() starts a builder, and calls such as where, orWhere, whereIn, join,
 * groupBy, having, orderBy and limit add to its state. A terminal call (findAll, findOne, count,
 * sum, avg, max, min, update, increment, delete or insert) then renders a SqlAndParameter.
 * Conditions carry values in two ways: positional values for "?" kept in a list, or named values
 * kept in a map. Every terminal call except insert first runs handleNamedParameter, which rewrites
 * each "?" into a prefixed named placeholder. Nested groups and joins use child builders with
 * distinct prefixes, and lambda getters become backticked column names through their
 * SerializedLambda.
 */
package net.norvedor.sfdb;

import cn.hutool.core.text.StrBuilder;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.lang.Nullable;

/**
 * Mutable, and terminal calls do not reset it, so one instance describes one statement; each
 * fluent method returns this.
 */
public class SqlBuilder {

    /**
     * Rendered inside backticks by every terminal call; create() leaves it null, so only the table
     * factories set it.
     */
    protected String table;
    /**
     * Raw select list used by findAll and findOne; null renders as "*".
     */
    protected String field;
    /**
     * Accumulated ORDER BY text whose items are joined by ", ".
     */
    protected String orderBy;
    protected String groupBy;
    protected String having;
    /**
     * Named values for the HAVING text, merged after paramsMap in the read calls, so on a shared
     * key the having value is bound; update and delete never read it.
     */
    protected Map<String, ?> havingParams;
    /**
     * offset and limit are rendered by buildLimit; offset is ignored while limit is null.
     */
    protected Long offset;
    protected Long limit;
    /**
     * Null until the first non-empty condition; holds the WHERE body without the keyword.
     */
    protected String conditionStr = null;

    /**
     * Named values keyed without the leading colon, in insertion order: user maps, converted "?"
     * values, nested group values and join values all end up here.
     */
    protected Map<String, Object> paramsMap = new LinkedHashMap<>();
    /**
     * Positional values for "?" in conditionStr, in left-to-right order, waiting for
     * handleNamedParameter to name them.
     */
    protected List<Object> paramsList = new LinkedList<>();
    /**
     * Start of every generated parameter name; child builders get longer prefixes so their names
     * differ from this builder's.
     */
    protected String placeholderPrefix = "#";

    public static SqlBuilder create() {
        return new SqlBuilder();
    }

    public static SqlBuilder table(Class<?> clazz) {
        // The table name is the class's Table annotation value, or else its simple name in snake
        // case, e.g. OrderItem becomes order_item.
        return table(getTableName(clazz));
    }

    private static String getTableName(Class<?> clazz) {
        // A Table annotation that is present is used as is, without checking its value.
        Table annotation = clazz.getAnnotation(Table.class);
        if (annotation != null) {
            return annotation.value();
        }
        return toUnderlineCase(clazz.getSimpleName());
    }

    /**
     * 初始化table
     */
    public static SqlBuilder table(String table) {
        SqlBuilder me = new SqlBuilder();
        me.table = table;
        return me;
    }

    /**
     * and 连接 where 条件
     */
    public SqlBuilder where(String condition) {
        return where(condition, true);
    }

    public SqlBuilder orWhere(String condition) {
        return where(condition, false);
    }

    public <T> SqlBuilder orWhere(SFunction<T, ?> fn, String op, Object value) {
        // The column comes from getFieldName as `table`.`column`; op is spliced in as given and
        // the value is bound to a single "?".
        orWhere(getFieldName(fn) + " " + op + " ?", value);
        return this;
    }

    public static boolean hasLength(@Nullable String str) {
        // True for any non-null text of length one or more; whitespace counts as length.
        return (str != null && !str.isEmpty());
    }
    /**
     * 私有方法
     * and 连接 where 条件
     */
    private SqlBuilder where(String condition, boolean andWhere) {
        // A null or empty condition leaves the builder unchanged.
        if (!hasLength(condition)) {
            return this;
        }
        if (conditionStr == null) {
            conditionStr = condition;
        } else {
            // Conditions are joined without parentheses, so SQL precedence applies:
            // where("a=1").orWhere("b=2").where("c=3") gives "a=1 OR b=2 AND c=3", read as a=1 OR
            // (b=2 AND c=3); use where(fn) or orWhere(fn) to group.
            conditionStr = conditionStr + (andWhere ? " AND " : " OR ") + condition;
        }
        return this;
    }

    public SqlBuilder where(String condition, List<?> params) {
        return where(condition, params, true);
    }

    public SqlBuilder orWhere(String condition, List<?> params) {
        return where(condition, params, false);
    }

    private SqlBuilder where(String condition, List<?> params, boolean andWhere) {
        // Values are appended in call order, matching the left-to-right order of "?" that
        // handleNamedParameter relies on.
        if (params != null && params.size() > 0) {
            paramsList.addAll(params);
        }
        return where(condition, andWhere);
    }

    public SqlBuilder where(String condition, Map<String, ?> params) {
        return where(condition, params, true);
    }

    public SqlBuilder orWhere(String condition, Map<String, ?> params) {
        return where(condition, params, false);
    }

    private SqlBuilder where(String condition, Map<String, ?> params, boolean andWhere) {
        // putAll overwrites an existing key, so two conditions using the same name share the later
        // value.
        if (params != null && params.size() > 0) {
            paramsMap.putAll(params);
        }
        return where(condition, andWhere);
    }

    /**
     * Serializable, so a lambda or method reference of this type gets a writeReplace method that
     * getSerializedLambda can call to learn which getter it refers to.
     */
    @FunctionalInterface
    public interface SFunction<T, R> extends Function<T, R>, Serializable {

    }

    /**
     * 根据lambda获取它对应的SerializedLambda
     */
    private static <T> SerializedLambda getSerializedLambda(SFunction<T, ?> fn) {
        // A serializable lambda has a synthetic writeReplace returning a SerializedLambda that
        // names the implementing class and method; an ordinary class implementing SFunction lacks
        // it, which ends in a RuntimeException.
        Method writeReplaceMethod;
        try {
            writeReplaceMethod = fn.getClass().getDeclaredMethod("writeReplace");
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
        boolean isAccessible = writeReplaceMethod.isAccessible();
        writeReplaceMethod.setAccessible(true);
        SerializedLambda serializedLambda;
        try {
            serializedLambda = (SerializedLambda) writeReplaceMethod.invoke(fn);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        // Puts back the accessibility flag read before the call.
        writeReplaceMethod.setAccessible(isAccessible);
        return serializedLambda;
    }

    /**
     * Called only on freshly created builders, before any condition is added, so every name they
     * generate carries the new prefix.
     */
    private SqlBuilder setPlaceholderPrefix(String placeholderPrefix) {
        this.placeholderPrefix = placeholderPrefix;
        return this;
    }

    /**
     * 添加 WHERE 条件, 主要用户生成含有括号的查询条件
     */
    public SqlBuilder orWhere(SFunction<SqlBuilder, SqlBuilder> fn) {
        // 自增 占位符 避免重复
        SqlBuilder sb = fn.apply(create().setPlaceholderPrefix(placeholderPrefix + paramsMap.size() + "#"));
        // Same rule as where(fn): convert the child's placeholders first, then merge its text and
        // named values. The prefix adds the count of values merged so far, so it is new to each group.
        sb.handleNamedParameter();
        // An empty group adds nothing; otherwise the group is ORed in parentheses and its named
        // values join paramsMap.
        if (sb.conditionStr != null && sb.conditionStr.length() > 0) {
            orWhere("(" + sb.conditionStr + " )", sb.paramsMap);
        }
        return this;
    }

    public <T> SqlBuilder whereIn(SFunction<T, ?> fn, Object... args) {
        // The column from getFieldName starts with a backtick, so the String overload uses it as
        // given.
        return whereIn(getFieldName(fn), args);
    }

    public SqlBuilder whereIn(String field, Object... args) {
        // A lone array argument is spread into the values, and a lone Collection is converted
        // below; e.g. whereIn("id", List.of(1, 2, 3)) renders "`id` IN (?, ?, ?)" with three bound
        // values.
        args = getObjectsFromArray(args);
        if (args.length > 0 && args[0] instanceof Collection) {
            // 如果是集合 转成数组
            args = ((Collection<?>) args[0]).toArray();
        }
        // With no values the condition is "false", which matches no rows instead of rendering an
        // empty IN ().
        if (args.length == 0) {
            return where("false");
        }
        StringBuilder sb = new StringBuilder();
        // A name already starting with a backtick, such as `user`.`id`, is kept; any other name is
        // wrapped.
        if (field.startsWith("`")) {
            sb.append(field).append(" IN (");
        } else {
            sb.append("`").append(field).append("` IN (");
        }
        // Writes one "?" per value: n - 1 copies of "?, " and then the closing "?)".
        for (int i = 0; i < args.length - 1; i++) {
            sb.append("?, ");
        }
        sb.append("?)");
        // args is an Object[], so this resolves to where(String, Object...) and each element
        // becomes one value.
        return where(sb.toString(), args);
    }

    private Object[] getObjectsFromArray(Object[] args) {
        // Only the first element is examined: if it is an array, its elements (primitives boxed by
        // Array.get) replace the whole argument list and any later arguments are dropped;
        // otherwise args is returned unchanged.
        if (args == null || args.length == 0 || args[0] == null) {
            return args;
        }
        Class<?> clazz = args[0].getClass();
        if (clazz != null && clazz.isArray()) {
            // 如果此对象是数组 自动展开成
            int len = Array.getLength(args[0]);
            Object[] arr = new Object[len];
            for (int i = 0; i < len; i++) {
                arr[i] = Array.get(args[0], i);
            }
            args = arr;
        }
        return args;
    }

    /**
     * 添加 WHERE 条件, 主要用户生成含有括号的查询条件
     */
    public SqlBuilder where(SFunction<SqlBuilder, SqlBuilder> fn) {
        // 自增 占位符 避免重复
        SqlBuilder sb = fn.apply(create().setPlaceholderPrefix(placeholderPrefix + paramsMap.size() + "#"));
        // The child's "?" must be converted here, before its text is merged. Otherwise this
        // builder would count them as its own positional placeholders later. The child's prefix adds
        // the count of values merged so far and a "#": the first group's "#0#0" cannot collide with
        // this builder's "#0", nor with a later group's "#2#0", since each group merges new values.
        sb.handleNamedParameter();
        // An empty group adds nothing; a non-empty one is ANDed in parentheses together with the
        // child's converted named values.
        if (sb.conditionStr != null && sb.conditionStr.length() > 0) {
            where("(" + sb.conditionStr + " )", sb.paramsMap);
        }
        return this;
    }

    /**
     * 等价于where(condition, params)
     * A first argument holding "?" is a condition whose values are op and value, as in
     * where("a = ? AND b = ?", "x", 1), since a call with three arguments lands here.
     */
    public SqlBuilder where(String field, String op, Object value) {
        // Otherwise field is a property name: with "userName", ">=", 5 the condition becomes
        // "`user_name` >= ?" with 5 bound.
        if (field.contains("?")) {
            return where(field, Arrays.asList(op, value));
        }
        where("`" + toUnderlineCase(field) + "` " + op + " ?", value);
        return this;
    }

    public <T> SqlBuilder where(boolean resolve, SFunction<T, ?> fn, String op, Object value) {
        // When resolve is false the builder is left unchanged, so optional filters need no if
        // around the call.
        if (resolve) {
            where(fn, op, value);
        }
        return this;
    }

    private <T> String getFieldName(SFunction<T, ?> fn) {
        // E.g. User::getUserName gives the method name getUserName, then UserName, then the field
        // userName; with no annotations the result is "`user`.`user_name`".
        SerializedLambda serializedLambda = getSerializedLambda(fn);
        String fieldName = serializedLambda.getImplMethodName().substring("get".length());
        fieldName = fieldName.replaceFirst(String.valueOf(fieldName.charAt(0)), String.valueOf(fieldName.charAt(0)).toLowerCase());
        Field field;
        String tableName;
        try {
            // The field is looked up on the class named by the lambda itself, so the getter and
            // the field must be declared in that class; a missing class or field becomes a
            // RuntimeException.
            Class<?> clazz = Class.forName(serializedLambda.getImplClass().replace("/", "."));
            field = clazz.getDeclaredField(fieldName);
            tableName = getTableName(clazz);
        } catch (ClassNotFoundException | NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
        TableField tableField = field.getAnnotation(TableField.class);
        String fName;
        // A TableField value with text wins; otherwise each capital gains a leading underscore and
        // everything is lowercased, so userName becomes user_name.
        if (tableField != null && tableField.value().length() > 0) {
            fName = tableField.value();
        } else {
            fName = fieldName
                    .replaceAll("[A-Z]", "_$0")
                    .toLowerCase();
        }
        return "`" + tableName + "`.`" + fName + "`";
    }

    /**
     * RUNTIME retention lets getFieldName read the annotation through reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public @interface TableField {
        String value() default "";
    }

    /**
     * Renders the same way as orWhere(fn, op, value) but joins with AND.
     */
    public <T> SqlBuilder where(SFunction<T, ?> fn, String op, Object value) {
        where(getFieldName(fn) + " " + op + " ?", value);
        return this;
    }

    public <T> SqlBuilder where(SFunction<T, ?> fn, Object value) {
        // Defaults op to "=".
        return where(fn, "=", value);
    }

    /**
     * 等价于where(condition, params)
     */
    public SqlBuilder where(boolean resolve, String condition, Object... params) {
        // params are passed as a list, so a single array argument is bound as one value instead of
        // being spread as in where(String, Object...).
        if (resolve) {
            where(condition, Arrays.asList(params));
        }
        return this;
    }

    /**
     * 自动绑定参数
     * 如果有多个参数, 使用 Object...作为第二个参数
     */
    public SqlBuilder where(String condition, Object... params) {
        // A null first value skips the spreading; e.g. where("a = ? OR b = ?", new int[]{1, 2})
        // binds 1 and 2 to the two placeholders.
        if (params.length > 0 && params[0] != null) {
            // 如果是数组 自动展开成
            params = getObjectsFromArray(params);
        }
        return where(condition, Arrays.asList(params));
    }

    /**
     * Adds "`column` = ?" joined with AND for each non-static declared field of the entity that is
     * neither null nor "". Superclass fields are not read.
     */
    public SqlBuilder where(Object entity) {
        // Each kept field adds its own AND condition, in the order getDeclaredFields returns, with
        // its name passed through toUnderlineCase.
        Map<String, Object> dataMap = new LinkedHashMap<>();
        try {
            Field[] fields = entity.getClass().getDeclaredFields();
            for (Field field : fields) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                Object val = field.get(entity);
                if (val != null && !"".equals(val)) {
                    dataMap.put(toUnderlineCase(field.getName()), val);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e.getMessage());
        }
        for (String key : dataMap.keySet()) {
            where("`" + key + "` = ?", dataMap.get(key));
        }
        return this;
    }

    /**
     * or 连接 where 条件
     * 自动绑定参数
     * 如果有多个参数, 使用 Object...作为第二个参数
     */
    public SqlBuilder orWhere(String condition, Object... params) {
        // Unlike where(String, Object...), a single array argument is not spread here and is bound
        // as one value.
        return where(condition, Arrays.asList(params), false);
    }

    /**
     * 将问号 ? 占位符 转换为命名参数
     */
    protected void handleNamedParameter() {
        // Runs only when there is text and there are pending values; after a run paramsList is
        // empty, so a second terminal call does not convert anything again.
        if (conditionStr == null || conditionStr.length() == 0 || paramsList == null || paramsList.size() == 0) {
            return;
        }
        // 问号格式的占位符个数
        int count = substrCount(conditionStr, "?");
        // Every "?" in the text is counted, including one inside a quoted literal, and the count
        // must equal the number of queued values; otherwise the text and values are printed and a
        // RuntimeException is thrown.
        if (count != paramsList.size()) {
            System.out.println(conditionStr);
            System.out.println(paramsList);
            throw new RuntimeException("WHERE条件问号占位符数量与参数不匹配");
        }
        // Numbering starts after the names already present: with prefix "#" and one map entry, "a
        // = ? AND b = ?" with [1, 2] becomes "a = :#1 AND b = :#2" with #1 bound to 1 and #2 bound
        // to 2.
        int base = paramsMap.size();

        // Each pass replaces the leftmost remaining "?", so the i-th value lands on the i-th "?"
        // from the left.
        for (int i = 0; i < count; i++) {
            // 问号方式
            conditionStr = conditionStr.replaceFirst("\\?", ":" + placeholderPrefix + (i + base));
            paramsMap.put(placeholderPrefix + (i + base), paramsList.get(i));
        }
        // Cleared so that later calls see no pending values.
        paramsList = new LinkedList<>();
    }

    /**
     * Conditions and joins are ignored; each key is both the column and the parameter name, e.g.
     * {name: "a"} gives "INSERT INTO `t` (`name`) VALUES (:name)".
     */
    public SqlAndParameter insert(Map<String, ?> map) {
        List<String> fields = new ArrayList<>();
        List<String> values = new ArrayList<>();
        MapSqlParameterSource parameter = new MapSqlParameterSource();
        for (String key : map.keySet()) {
            fields.add("`" + key + "`");
            values.add(":" + key);
            parameter.addValue(key, map.get(key));
        }
        String sql = String.format("INSERT INTO `%s` (%s) VALUES (%s)",
                table,
                String.join(", ", fields),
                String.join(", ", values));

        return SqlAndParameter.builder()
                .sql(sql)
                .parameter(parameter)
                .build();
    }

    public SqlAndParameter insert(List<Map<String, Object>> list) {
        List<String> fields = new ArrayList<>();
        MapSqlParameterSource parameter = new MapSqlParameterSource();
        // An empty list throws DbException before any SQL is built.
        if (list.size() < 1) {
            throw new DbException("list is empty");
        }
        // The column list comes from the first row only, while each row writes its placeholders in
        // its own key order, so rows need the same keys in the same order to line up.
        Map<String, ?> map = list.get(0);
        for (String key : map.keySet()) {
            fields.add("`" + key + "`");
        }

        List<String> allValues = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {

            map = list.get(i);
            List<String> values = new ArrayList<>();

            for (String key : map.keySet()) {
                // Each name is "_" plus the row index plus "_" plus the column, so row 0 uses
                // ":_0_name" and row 11 ":_11_name", which no other row or column can repeat.
                values.add(":_" + i + "_" + key);
                parameter.addValue("_" + i + "_" + key, map.get(key));
            }
            allValues.add("(" + String.join(", ", values) + ")");
        }

        String sql = String.format("INSERT INTO `%s` (%s) VALUES %s",
                table,
                String.join(", ", fields),
                String.join(", ", allValues));

        return SqlAndParameter.builder()
                .sql(sql)
                .parameter(parameter)
                .build();
    }

    /**
     * Reads only non-static fields declared on the entity's own class, keyed by toUnderlineCase
     * names.
     */
    private Map<String, ?> getObjectMap(Object entity) {
        Map<String, Object> dataMap = new LinkedHashMap<>();
        try {
            Field[] fields = entity.getClass().getDeclaredFields();
            for (Field field : fields) {
                boolean isStatic = Modifier.isStatic(field.getModifiers());
                if (!isStatic) {
                    field.setAccessible(true);
                    Object val = field.get(entity);
                    // 如果没有值 跳过
                    if (val != null) {
                        dataMap.put(toUnderlineCase(field.getName()), val);
                    }
                }
            }
            return dataMap;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public SqlAndParameter update(Object entity) {
        // Unlike where(Object), empty strings are kept; only null fields are left out of SET.
        return update(getObjectMap(entity));
    }

    public SqlAndParameter update(Map<String, ?> data) {
        // 有可能存在命名参数, 所以需要调用一下
        handleNamedParameter();
        // Where values are already converted here, and SET values use names starting with "_d_";
        // e.g. {name: "x"} with where("id = ?", 3) gives "UPDATE `t` SET `name` = :_d_name WHERE
        // id = :#0".
        List<String> fields = new ArrayList<>();
        MapSqlParameterSource parameter = new MapSqlParameterSource(paramsMap);
        for (String key : data.keySet()) {
            fields.add(String.format("`%s` = :_d_%s", key, key));
            parameter.addValue("_d_" + key, data.get(key));
        }
        String sql = String.format("UPDATE `%s` SET %s%s",
                table,
                String.join(", ", fields),
                getWhereStr());
        return SqlAndParameter.builder()
                .sql(sql)
                .parameter(parameter)
                .build();
    }

    /**
     * id = id + 1
     */
    public SqlAndParameter increment(Map<String, ?> incr, Map<String, ?> data) {
        // 有可能存在命名参数, 所以需要调用一下
        handleNamedParameter();
        // Plain assignments from data come first, then additions from incr; e.g. incr {views: 1}
        // gives "`views` = `views` +  :_d_views".
        List<String> fields = new ArrayList<>();
        MapSqlParameterSource parameter = new MapSqlParameterSource(paramsMap);
        // data is optional, while incr is read unconditionally; a key present in both maps gets
        // two SET items sharing _d_key, and the incr value, added last, is the one bound.
        if (data != null) {
            for (String key : data.keySet()) {
                fields.add(String.format("`%s` = :_d_%s", key, key));
                parameter.addValue("_d_" + key, data.get(key));
            }
        }
        for (String key : incr.keySet()) {
            fields.add(String.format("`%s` = `%s` +  :_d_%s", key, key, key));
            parameter.addValue("_d_" + key, incr.get(key));
        }
        String sql = String.format("UPDATE `%s` SET %s%s",
                table,
                String.join(", ", fields),
                getWhereStr());
        return SqlAndParameter.builder()
                .sql(sql)
                .parameter(parameter)
                .build();
    }

    public SqlAndParameter delete() {
        // 有可能存在命名参数, 所以需要调用一下
        handleNamedParameter();
        // Only the WHERE clause follows the table, so with no conditions the statement has no
        // WHERE.
        MapSqlParameterSource parameter = new MapSqlParameterSource(paramsMap);
        String sql = String.format("DELETE FROM `%s`%s", table, getWhereStr());
        return SqlAndParameter.builder()
                .sql(sql)
                .parameter(parameter)
                .build();
    }

    public SqlBuilder field(List fields) {
        // An empty list keeps the previous select list.
        if (fields.size() > 0) {
            this.field = String.join(", ", fields);
        }
        return this;
    }

    public SqlBuilder field(String field) {
        // Replaces any earlier list; the text is used as given, without backticks.
        this.field = field;
        return this;
    }

    public <T, S> SqlBuilder orderBy(SFunction<T, S> fn, boolean asc) {
        // E.g. getCreateTime with asc false gives "create_time DESC"; unlike getFieldName, no
        // table name, backticks or TableField lookup is used.
        SerializedLambda serializedLambda = getSerializedLambda(fn);
        String fieldName = serializedLambda.getImplMethodName().substring("get".length());
        orderBy(toUnderlineCase(fieldName) + (asc ? " ASC" : " DESC"));
        return this;
    }

    public SqlBuilder orderBy(String columns) {
        // Each call appends: orderBy("a DESC").orderBy("b") gives "a DESC, b".
        orderBy = (orderBy == null || orderBy.length() == 0) ? columns : orderBy + ", " + columns;
        return this;
    }

    public SqlBuilder offset(long offset) {
        this.offset = offset;
        return this;
    }

    public SqlBuilder limit(Pagination page) {
        this.offset = page.getOffset();
        this.limit = page.getLimit();
        return this;
    }

    public SqlBuilder limit(long limit) {
        this.limit = limit;
        return this;
    }

    public SqlBuilder limit(long offset, long limit) {
        this.offset = offset;
        this.limit = limit;
        return this;
    }

    public SqlAndParameter findAll() {
        // 有可能存在命名参数, 所以需要调用一下
        handleNamedParameter();
        Map<String, Object> map = new LinkedHashMap<>();
        // These are two separate checks: havingParams are added even when paramsMap is empty, and
        // they win on a shared key.
        if (paramsMap.size() > 0) {
            map.putAll(paramsMap);
        } if (havingParams != null) {
            map.putAll(havingParams);
        }
        MapSqlParameterSource parameter = new MapSqlParameterSource(map);
        // Clauses follow SQL order: JOIN, WHERE, GROUP BY, HAVING, ORDER BY, LIMIT.
        String sql = String.format("SELECT %s FROM `%s`%s%s%s%s%s%s",
                field == null ? "*" : field,
                table,
                getJoinString(),
                getWhereStr(),
                getGroupByStr(),
                getHavingByStr(),
                orderBy == null ? "" : " ORDER BY " + orderBy,
                buildLimit());
        return SqlAndParameter.builder()
                .sql(sql)
                .parameter(parameter)
                .build();
    }

    public SqlAndParameter findOne() {
        // 有可能存在命名参数, 所以需要调用一下
        handleNamedParameter();
        Map<String, Object> map = new LinkedHashMap<>();
        if (paramsMap.size() > 0) {
            map.putAll(paramsMap);
        } if (havingParams != null) {
            map.putAll(havingParams);
        }
        MapSqlParameterSource parameter = new MapSqlParameterSource(map);
        // Same statement as findAll, except that it always ends in LIMIT 1 and ignores offset and
        // limit.
        String sql = String.format("SELECT %s FROM `%s`%s%s%s%s%s%s",
                field == null ? "*" : field,
                table,
                getJoinString(),
                getWhereStr(),
                getGroupByStr(),
                getHavingByStr(),
                orderBy == null ? "" : " ORDER BY " + orderBy,
                " LIMIT 1");
        return SqlAndParameter.builder()
                .sql(sql)
                .parameter(parameter)
                .build();
    }

    /**
     * 构建limit字符串
     */
    private String buildLimit() {
        // An offset without a limit renders nothing; with both set, MySQL's "LIMIT offset, count"
        // form is used, e.g. limit(20, 10) gives " LIMIT 20, 10".
        if (limit == null) {
            return "";
        }
        if (offset == null) {
            return " LIMIT " + limit;
        }
        return " LIMIT " + offset + ", " + limit;
    }

    public SqlAndParameter count() {
        return count("*");
    }

    public SqlAndParameter count(String field) {
        // 有可能存在命名参数, 所以需要调用一下
        handleNamedParameter();
        Map<String, Object> map = new LinkedHashMap<>();
        if (paramsMap.size() > 0) {
            map.putAll(paramsMap);
        } if (havingParams != null) {
            map.putAll(havingParams);
        }
        MapSqlParameterSource parameter = new MapSqlParameterSource(map);
        // The argument goes in as given, without backticks, unlike sum, avg, max and min; ORDER BY
        // and LIMIT are never rendered here.
        String sql = String.format("SELECT COUNT(%s) FROM `%s`%s%s%s%s",
                field,
                table,
                getJoinString(),
                getWhereStr(),
                getGroupByStr(),
                getHavingByStr());
        return SqlAndParameter.builder()
                .sql(sql)
                .parameter(parameter)
                .build();
    }

    public SqlAndParameter sum(String field) {
        // 有可能存在命名参数, 所以需要调用一下
        handleNamedParameter();
        Map<String, Object> map = new LinkedHashMap<>();
        if (paramsMap.size() > 0) {
            map.putAll(paramsMap);
        } if (havingParams != null) {
            map.putAll(havingParams);
        }
        MapSqlParameterSource parameter = new MapSqlParameterSource(map);
        // The field is wrapped in backticks, so it has to be a bare column name rather than an
        // expression; avg, max and min follow the same layout.
        String sql = String.format("SELECT SUM(`%s`) FROM `%s`%s%s%s%s",
                field,
                table,
                getJoinString(),
                getWhereStr(),
                getGroupByStr(),
                getHavingByStr());
        return SqlAndParameter.builder()
                .sql(sql)
                .parameter(parameter)
                .build();
    }

    public SqlAndParameter avg(String field) {
        // 有可能存在命名参数, 所以需要调用一下
        handleNamedParameter();
        Map<String, Object> map = new LinkedHashMap<>();
        if (paramsMap.size() > 0) {
            map.putAll(paramsMap);
        }
        if (havingParams != null) {
            map.putAll(havingParams);
        }
        MapSqlParameterSource parameter = new MapSqlParameterSource(map);
        String sql = String.format("SELECT AVG(`%s`) FROM `%s`%s%s%s%s",
                field,
                table,
                getJoinString(),
                getWhereStr(),
                getGroupByStr(),
                getHavingByStr());
        return SqlAndParameter.builder()
                .sql(sql)
                .parameter(parameter)
                .build();
    }

    public SqlAndParameter max(String field) {
        // 有可能存在命名参数, 所以需要调用一下
        handleNamedParameter();
        Map<String, Object> map = new LinkedHashMap<>();
        if (paramsMap.size() > 0) {
            map.putAll(paramsMap);
        }
        if (havingParams != null) {
            map.putAll(havingParams);
        }
        MapSqlParameterSource parameter = new MapSqlParameterSource(map);
        String sql = String.format("SELECT MAX(`%s`) FROM `%s`%s%s%s%s",
                field,
                table,
                getJoinString(),
                getWhereStr(),
                getGroupByStr(),
                getHavingByStr());
        return SqlAndParameter.builder()
                .sql(sql)
                .parameter(parameter)
                .build();
    }

    public SqlAndParameter min(String field) {
        // 有可能存在命名参数, 所以需要调用一下
        handleNamedParameter();
        Map<String, Object> map = new LinkedHashMap<>();
        if (paramsMap.size() > 0) {
            map.putAll(paramsMap);
        }
        if (havingParams != null) {
            map.putAll(havingParams);
        }
        MapSqlParameterSource parameter = new MapSqlParameterSource(map);
        String sql = String.format("SELECT MIN(`%s`) FROM `%s`%s%s%s%s",
                field,
                table,
                getJoinString(),
                getWhereStr(),
                getGroupByStr(),
                getHavingByStr());
        return SqlAndParameter.builder()
                .sql(sql)
                .parameter(parameter)
                .build();
    }

    private String getWhereStr() {
        // The result includes the leading space, so callers append it directly; no conditions
        // gives "".
        return conditionStr == null || conditionStr.length() == 0 ? "" : " WHERE " + conditionStr;
    }

    /**
     * 获取子字符串出现的次数
     *
     * @param mainStr 主字符串
     * @param subStr  被包含的字符串
     * @return mainStr子字符串在mainStr中出现的次数
     */
    private int substrCount(String mainStr, String subStr) {
        // Counts non-overlapping matches: after each hit the search resumes past it, so "aa"
        // occurs twice in "aaaa".
        int count = 0;
        int index = 0;
        int mainStrLength = mainStr.length();
        int subStrLength = subStr.length();
        if (subStrLength > mainStrLength) {
            return 0;
        }
        while ((index = mainStr.indexOf(subStr, index)) != -1) {
            count++;
            index = index + subStrLength;
        }
        return count;
    }


    /**
     * 驼峰转下划线
     */
    private static String toUnderlineCase(String str) {
        // E.g. "userName" gives "user_name", "OrderItem" gives "order_item", and "userID" gives
        // "user_ID", since runs of capitals keep their case.
        char symbol = '_';
        if (str == null) {
            return null;
        }

        final int length = str.length();
        final StrBuilder sb = new StrBuilder();
        char c;
        Character preChar;
        for (int i = 0; i < length; i++) {
            c = str.charAt(i);
            preChar = (i > 0) ? str.charAt(i - 1) : null;
            if (Character.isUpperCase(c)) {
                // 遇到大写字母处理
                Character nextChar = (i < str.length() - 1) ? str.charAt(i + 1) : null;
                // A capital after another capital is appended as is, so runs of capitals stay
                // upper case.
                if (null != preChar && Character.isUpperCase(preChar)) {
                    // 前一个字符为大写，则按照一个单词对待
                    sb.append(c);
                } else if (null != nextChar && false == Character.isLowerCase(nextChar)) {

                        // A capital followed by a character that is not lowercase keeps its case,
                        // with an underscore before it unless it is at the start or follows an
                        // underscore.
                        if (null != preChar && symbol != preChar) {
                            // 前一个非下划线，按照普通字符对待
                            sb.append(symbol);
                        }
                        sb.append(c);

                } else {
                    // 前一个字符非大写，则按照普通字符对待
                    if (null != preChar && symbol != preChar) {
                        // 前一个非下划线，增加分隔符
                        sb.append(symbol);
                    }
                    // Lowercased, and no underscore is added at the start or after an existing
                    // one, so "user_Name" gives "user_name".
                    sb.append(Character.toLowerCase(c));
                }
            } else {
                // The first lowercase letter after an upper-case run gets an underscore before it
                // when the character last appended is upper case.
                if (symbol != c // 当前字符为非下划线
                        && sb.length() > 0 // 已经拼接了字符
                        && Character.isUpperCase(sb.charAt(-1)) // 前一个字符为大写
                        && Character.isLowerCase(c)) { // 当前为小写
                    sb.append(symbol);
                }

                sb.append(c);
            }
        }

        return sb.toString();
    }


    private int joinCount = 0;

    /**
     * JOIN
     *
     * ON 条件中的 ? 占位符会使用独立前缀转换为命名参数
     */
    public SqlBuilder join(String table, String on, Object... args) {
        // The prefix is placeholderPrefix repeated joinCount + 1 times plus "j", so on a "#"
        // builder the first join names values "#j0" and the second "##j0"; joinCount is shared
        // with leftJoin, so each join gets a new prefix.
        SqlBuilder sb = create().setPlaceholderPrefix(repeat(placeholderPrefix, joinCount + 1) + "j");
        joinCount++;
        sb.where(on, args);
        // The ON clause's "?" become named placeholders before the text is stored, and its values
        // go straight into this builder's paramsMap.
        sb.handleNamedParameter();
        if (sb.paramsMap != null && sb.paramsMap.size() > 0) {
            paramsMap.putAll(sb.paramsMap);
        }
        if (join == null) {
            join = new LinkedList<>();
        }
        // Each entry is a small map of type, table and ON text, read back by getJoinString in call
        // order.
        join.add(new LinkedHashMap<String, String>() {{
            put("type", "JOIN");
            put("table", table);
            put("on", sb.conditionStr);
        }});
        return this;
    }

    /**
     * An n of zero or less gives "".
     */
    public static String repeat(String str, int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            sb.append(str);
        }
        return sb.toString();
    }

    public SqlBuilder leftJoin(String table, String on, Object... args) {
        // Same steps as join, stored with type LEFT JOIN.
        SqlBuilder sb = create().setPlaceholderPrefix(repeat(placeholderPrefix, joinCount + 1) + "j");
        joinCount++;
        sb.where(on, args);
        sb.handleNamedParameter();
        if (sb.paramsMap != null && sb.paramsMap.size() > 0) {
            paramsMap.putAll(sb.paramsMap);
        }
        if (join == null) {
            join = new LinkedList<>();
        }
        join.add(new LinkedHashMap<String, String>() {{
            put("type", "LEFT JOIN");
            put("table", table);
            put("on", sb.conditionStr);
        }});
        return this;
    }

    private List<Map<String, String>> join;

    private String getJoinString() {
        // Renders " TYPE table ON condition" for each entry; the joined table name is used as
        // given, without the backticks the main table gets.
        if (join == null || join.size() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> item : join) {
            sb.append(" ");
            sb.append(item.get("type"));
            sb.append(" ");
            sb.append(item.get("table"));
            sb.append(" ON ");
            sb.append(item.get("on"));
        }
        return sb.toString();
    }

    public SqlBuilder groupBy(String groupBy) {
        // Replaces any earlier GROUP BY text.
        this.groupBy = groupBy;
        return this;
    }

    public SqlBuilder having(String having, Map<String, ?> params) {
        // Replaces earlier HAVING text and values; the text is not scanned for "?", so it has to
        // use named placeholders found in params.
        this.having = having;
        this.havingParams = params;
        return this;
    }

    private String getGroupByStr() {
        return groupBy == null || groupBy.length() == 0 ? "" : " GROUP BY " + groupBy;
    }

    private String getHavingByStr() {
        return having == null || having.length() == 0 ? "" : " HAVING " + having;
    }

}
