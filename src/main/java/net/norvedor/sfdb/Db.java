package net.norvedor.sfdb;

import cn.hutool.core.util.StrUtil;
import cn.hutool.db.Entity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public class Db implements ApplicationContextAware {
    public static String VERSION = "0.0.3";
    private static boolean showSql;

    /**
     * 判断是否显示Sql
     * @return
     */
    public static boolean isShowSql() {
        return showSql;
    }

    /**
     * 设置是否显示Sql
     * @param showSql
     */
    public static void setShowSql(boolean showSql) {
        Db.showSql = showSql;
    }

    @Autowired
    private NamedParameterJdbcTemplate defaultNamedParameterJdbcTemplate;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        Db.applicationContext = applicationContext;
    }

    /**
     * 获取指定的Db类
     * @param clazz Db class
     * @param <T>
     * @return
     */
    private static <T> T getDb(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }

    /**
     * 获取默认的Db实例
     * @return
     */
    public static Db use() {
        Db db = new Db();
        db.namedParameterJdbcTemplate = getDb(Db.class).defaultNamedParameterJdbcTemplate;
        return db;
    }

    /**
     * 获取指定Db实例
     * @param jdbcTemplate
     * @return
     */
    public static Db use(NamedParameterJdbcTemplate jdbcTemplate) {
        Db db = new Db();
        db.namedParameterJdbcTemplate = jdbcTemplate;
        return db;
    }

    /**
     * 输出Sql语句
     * @param sp
     */
    private void printSql(SqlAndParameter sp) {
        if (!showSql) {
            return;
        }
        System.out.println(consoleColor(sp.getSql(), 32, 1));
        if (sp.getParameter() != null) {
            System.out.println(consoleColor(sp.getParameter().getValues().toString(), 33, 1));
        }
    }

    /**
     * 执行新增操作
     *
     * @param sqlAndParameter 执行的Sql与Sql语句参数
     * @return 返回新增数据的ID
     */
    public long insertGetId(SqlAndParameter sqlAndParameter) {
        printSql(sqlAndParameter);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        int rows = namedParameterJdbcTemplate.update(sqlAndParameter.getSql(),
                sqlAndParameter.getParameter(), keyHolder);
        if (rows != 1) {
            throw new DbException("the number of rows affected error");
        }
        return Objects.requireNonNull(keyHolder.getKey()).longValue();
    }

    /**
     * 执行新增操作
     *
     * @param table 表名
     * @param data  要新增的数据
     * @return 返回新增数据的ID
     */
    public long insertGetId(String table, Map<String, ?> data) {
        return insertGetId(SqlBuilder.table(table).insert(data));
    }

    /**
     * 执行新增操作
     *
     * @param clazz 实体类
     * @param data  要新增的数据
     * @return 返回新增数据的ID
     */
    public long insertGetId(Class clazz, Map<String , ?> data) {
        return insertGetId(getTableName(clazz), data);
    }

    /**
     * 执行新增操作
     *
     * @param table 表名
     * @param entity  要新增的数据
     * @return 返回新增数据的ID
     */
    public long insertGetId(String table, Object entity) {
        if (entity instanceof Map) {
            return insertGetId(table, ((Map)entity));
        }
        return insertGetId(table, getObjectMap(entity));
    }

    /**
     * 执行新增操作
     *
     * @param clazz 实体类
     * @param entity  要新增的数据
     * @return 返回新增数据的ID
     */
    public long insertGetId(Class clazz, Object entity) {
        return insertGetId(getTableName(clazz), entity);
    }

    /**
     * 执行新增操作
     *
     * @param entity  要新增的数据
     * @return 返回新增数据的ID
     */
    public long insertGetId(Object entity) {
        return insertGetId(entity.getClass(), entity);
    }

    /**
     * 执行新增操作
     *
     * @param sqlAndParameter 执行的Sql与Sql语句参数
     * @return 返回影响行数
     */
    public int insert(SqlAndParameter sqlAndParameter) {
        return execute(sqlAndParameter);
    }

    /**
     * 执行新增操作
     *
     * @param table 表名
     * @param data  要新增的数据
     * @return 返回影响行数
     */
    public int insert(String table, Map<String, Object> data) {
        return insert(SqlBuilder.table(table).insert(data));
    }

    /**
     * 执行新增操作
     *
     * @param clazz 实体类
     * @param data  要新增的数据
     * @return 返回影响行数
     */
    public int insert(Class clazz, Map<String, Object> data) {
        return insert(getTableName(clazz), data);
    }

    /**
     * 执行新增操作
     *
     * @param table 表名
     * @param entity  要新增的实体对象
     * @return 返回影响行数
     */
    public int insert(String table, Object entity) {
        if (entity instanceof Map) {
            return insert(table, ((Map) entity));
        }
        if (entity instanceof List) {
            return insert(table, ((List)entity));
        }
        return insert(table, getObjectMap(entity));
    }

    /**
     * 执行新增操作
     *
     * @param clazz 实体类
     * @param entity  要新增的实体对象
     * @return 返回影响行数
     */
    public int insert(Class clazz, Object entity){
        return insert(getTableName(clazz), entity);
    }

    /**
     * 执行新增操作
     *
     * @param entity  要新增的实体对象
     * @return 返回影响行数
     */
    public int insert(Object entity) {
        return insert(entity.getClass(), entity);
    }

    /**
     * 执行新增操作
     *
     * @param table 表名
     * @param list  要新增的实体对象
     * @return 返回影响行数
     */
    public int insert(String table, List list) {
        if (list.size() == 0) {
            return 0;
        }
        List<Map<String, Object>> newList = new ArrayList<>();
        if (list.get(0) instanceof Map) {
            for (int i = 0; i < list.size(); i++) {
                newList.add((Map<String, Object>)list.get(i));
            }
        } else {
            for (int i = 0; i < list.size(); i++) {
                newList.add(getObjectMap(list.get(i)));
            }
        }

        return execute(SqlBuilder.table(table).insert(newList));
    }

    /**
     * 执行新增操作
     *
     * @param clazz 实体类
     * @param list  要新增的实体对象
     * @return 返回影响行数
     */
    public int insert(Class clazz, List list) {
        return insert(getTableName(clazz), list);
    }

    /**
     * 获取表名
     * @param clazz 实体类
     * @return
     */
    private String getTableName(Class clazz) {
        Table annotation = (Table)clazz.getAnnotation(Table.class);
        if (annotation != null) {
            return annotation.value();
        }
        return toUnderlineCase(clazz.getSimpleName());
    }

    /**
     * 执行Sql（添加、修改、删除）
     *
     * @param sqlAndParameter 执行的Sql与Sql语句参数
     * @return 返回受影响的行数
     */
    public int execute(SqlAndParameter sqlAndParameter) {
        printSql(sqlAndParameter);
        return namedParameterJdbcTemplate.update(sqlAndParameter.getSql(), sqlAndParameter.getParameter());
    }

    /**
     * 执行Sql（添加、修改、删除）
     *
     * @param sql 执行的Sql
     * @return 返回受影响的行数
     */
    public int execute(String sql) {
        return execute(new SqlAndParameter(sql, Entity.create()));
    }

    /**
     * 执行Sql（添加、修改、删除）
     *
     * @param sql    执行的Sql
     * @param params sql语句的参数
     * @return 返回受影响的行数
     */
    public int execute(String sql, Map<String, Object> params) {
        return execute(new SqlAndParameter(sql, params));
    }

    /**
     * 执行查询获取多行数据
     *
     * @param sqlAndParameter 执行的Sql与sql参数
     * @param mappedClass     实体类对象
     * @param <T>             T
     * @return 返回结果集
     */
    public <T> List<T> query(SqlAndParameter sqlAndParameter, Class<T> mappedClass) {
        printSql(sqlAndParameter);
        return namedParameterJdbcTemplate.query(sqlAndParameter.getSql(),
                sqlAndParameter.getParameter(), new BeanPropertyRowMapper<>(mappedClass));
    }

    /**
     * 执行查询获取多行数据
     *
     * @param sql         执行的Sql语句
     * @param params      sql参数
     * @param mappedClass 实体类对象
     * @param <T>         T
     * @return 返回结果集
     */
    public <T> List<T> query(String sql, Map<String, Object> params, Class<T> mappedClass) {
        return query(new SqlAndParameter(sql, params), mappedClass);
    }

    /**
     * 执行查询获取多行数据
     *
     * @param sql         执行的Sql语句
     * @param mappedClass 实体类对象
     * @param <T>         T
     * @return 返回结果集
     */
    public <T> List<T> query(String sql, Class<T> mappedClass) {
        return query(new SqlAndParameter(sql, Entity.create()), mappedClass);
    }

    /**
     * 执行查询获取多行数据
     *
     * @param sqlAndParameter 执行的Sql与sql参数
     * @return 返回结果集
     */
    public List<Map<String, Object>> query(SqlAndParameter sqlAndParameter) {
        printSql(sqlAndParameter);
        return namedParameterJdbcTemplate.queryForList(sqlAndParameter.getSql(), sqlAndParameter.getParameter());
    }

    /**
     * 执行查询获取多行数据
     *
     * @param sql    执行的Sql语句
     * @param params sql参数
     * @return 返回结果集
     */
    public List<Map<String, Object>> query(String sql, Map<String, Object> params) {
        return query(new SqlAndParameter(sql, params));
    }

    /**
     * 执行查询获取多行数据
     *
     * @param sql 执行的Sql语句
     * @return 返回结果集
     */
    public List<Map<String, Object>> query(String sql) {
        return query(new SqlAndParameter(sql, Entity.of()));
    }

    /**
     * 执行查询获取一行的第一个字段
     *
     * @param sqlAndParameter 执行的Sql与sql参数
     * @param mappedClass     返回值的类
     * @param <T>             T
     * @return 返回查询的第一个字段
     */
    public <T> T queryScalar(SqlAndParameter sqlAndParameter, Class<T> mappedClass) {
        printSql(sqlAndParameter);
        return namedParameterJdbcTemplate.queryForObject(sqlAndParameter.getSql(),
                sqlAndParameter.getParameter(), mappedClass);
    }

    /**
     * 执行查询获取一行的第一个字段
     *
     * @param sql         执行的Sql语句
     * @param params      sql参数
     * @param mappedClass 返回值的类
     * @param <T>         T
     * @return 返回查询的第一个字段
     */
    public <T> T queryScalar(String sql, Map<String, Object> params, Class<T> mappedClass) {
        return queryScalar(new SqlAndParameter(sql, params), mappedClass);
    }

    /**
     * 执行查询获取一行的数据
     *
     * @param sqlAndParameter 执行的Sql与sql参数
     * @param mappedClass     返回的Class
     * @param <T>             T
     * @return 返回查询的一行数据
     */
    public <T> T queryObject(SqlAndParameter sqlAndParameter, Class<T> mappedClass) {
        printSql(sqlAndParameter);
        try {
            return namedParameterJdbcTemplate.queryForObject(sqlAndParameter.getSql(),
                    sqlAndParameter.getParameter(), new BeanPropertyRowMapper<>(mappedClass));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * 执行查询获取一行的数据
     *
     * @param sql         执行的Sql语句
     * @param params      sql参数
     * @param mappedClass 返回值的类
     * @param <T>         T类型
     * @return 返回查询的一行数据
     */
    public <T> T queryObject(String sql, Map<String, Object> params, Class<T> mappedClass) {
        return queryObject(new SqlAndParameter(sql, params), mappedClass);
    }

    /**
     * 执行查询获取一行数据
     *
     * @param sqlAndParameter 执行的Sql与sql参数
     * @return 返回一行数据
     */
    public Map<String, Object> queryMap(SqlAndParameter sqlAndParameter) {
        printSql(sqlAndParameter);
        try {
            return namedParameterJdbcTemplate.queryForMap(sqlAndParameter.getSql(),
                    sqlAndParameter.getParameter());
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * 执行查询获取一行数据
     *
     * @param sql    执行的Sql语句
     * @param params sql参数
     * @return 返回查询的一行数据
     */
    public Map<String, Object> queryMap(String sql, Map<String, Object> params) {
        return queryMap(new SqlAndParameter(sql, params));
    }

    /**
     * 获取对象字段，利用java反射获取对象字段，转换成map。
     *
     * @param entity 实体对象
     * @return 返回获取到的Map结果
     */
    private Map<String, Object> getObjectMap(Object entity) {
        Map<String, Object> dataMap = new HashMap<>();
        try {
            Field[] fields = entity.getClass().getDeclaredFields();
            for (Field field : fields) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                Object val = field.get(entity);
                if (val == null) {
                    continue;
                }
                dataMap.put(this.toUnderlineCase(field.getName()), val);
            }

            return dataMap;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 转换字符串为下划线格式。
     *
     * @param str 要转的字符串
     * @return 返回转后的字符串
     */
    private String toUnderlineCase(String str) {
        return StrUtil.toUnderlineCase(str);
    }

    /**
     * 获取数据库中指定表的所有字段
     * @param table 表名
     * @return 返回指定表的所有字段
     */
    public List<String> getColumns(String table) {
        SqlAndParameter sp = SqlBuilder.table(table).where("0 = 1").findOne();
        return namedParameterJdbcTemplate.query(sp.getSql(), new ResultSetExtractor<List>()
        {
            public List<String> extractData(ResultSet rs) throws SQLException, DataAccessException {
                ResultSetMetaData md = rs.getMetaData();
                int columnCount = md.getColumnCount();
                List<String> list = new ArrayList<>();
                for (int i = 1; i <= columnCount; i++) {
                    list.add(md.getColumnName(i));
                }
                return list;
            }
        });
    }

    /**
     * 输出带颜色的语句
     * @param content 打印的内容
     * @param code 颜色代码
     * @param style 显示方式
     * @return
     */
    public static String consoleColor(String content, int code, int style) {
        return String.format("\033[%d;%dm%s\033[0m", code, style, content);
    }

    /**
     * 分块读取数据
     * @param sqlBuilder sql构造器
     * @param limit 每一次取的行数
     * @param clazz 实体对象
     * @param handleChunk 每次分块处理回调
     * @param <T>
     */
    public <T> void chunk(SqlBuilder sqlBuilder, long limit, Class<?> clazz, HandleChunk<T> handleChunk) {
        if (limit < 1) {
            throw new RuntimeException("invalid limit");
        }
        long offset = 0;
        List<T> list;
        do {
            sqlBuilder.offset(offset);
            sqlBuilder.limit(limit);
            list = (List<T>) query(sqlBuilder.findAll(), clazz);
            offset += limit;
            if (list.size() > 0) {
                handleChunk.handle(list);
            }
        } while (list.size() == limit);
    }

    public interface HandleChunk<T> {
        void handle(List<T> list);
    }
}
