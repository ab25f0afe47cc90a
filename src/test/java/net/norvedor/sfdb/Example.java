/*
 * Shows the setup a host Spring application needs: a DataSource, a NamedParameterJdbcTemplate over
 * it and a Db bean, which DbTest also builds its context from. main opens the context, gets Db
 * through Db.use(), recreates example_user, inserts three rows and prints the rows older than 18.
 */
package net.norvedor.sfdb;

import java.util.Map;

import javax.sql.DataSource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * 示例：Spring应用注册Db，然后通过Db.use()与SqlBuilder建表、新增、查询。
 * 数据库地址、用户与密码取自系统属性 sfdb.url、sfdb.user、sfdb.password。
 */
public class Example {

    /**
     * 宿主应用的配置：DataSource、NamedParameterJdbcTemplate 与 Db
     */
    @Configuration
    public static class Config {
        @Bean
        public DataSource dataSource() {
            // Each setting falls back to a local default when its system property is absent.
            return new DriverManagerDataSource(
                    System.getProperty("sfdb.url", "jdbc:mariadb://localhost:3306/sfdb"),
                    System.getProperty("sfdb.user", "sfdb"),
                    System.getProperty("sfdb.password", "sfdb"));
        }

        @Bean
        public NamedParameterJdbcTemplate namedParameterJdbcTemplate(DataSource dataSource) {
            return new NamedParameterJdbcTemplate(dataSource);
        }

        @Bean
        public Db db() {
            return new Db();
        }
    }

    public static void main(String[] args) {
        // Try-with-resources closes the context, and with it the beans, when main ends.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Config.class)) {
            Db db = Db.use();
            db.execute("DROP TABLE IF EXISTS example_user");
            db.execute("CREATE TABLE example_user (id INT AUTO_INCREMENT PRIMARY KEY, user_name VARCHAR(50), age INT)");
            db.insert("example_user", Map.of("user_name", "ann", "age", 30));
            db.insert("example_user", Map.of("user_name", "bob", "age", 40));
            db.insert("example_user", Map.of("user_name", "dan", "age", 20));
            // All three ages (30, 40, 20) exceed 18, so every row prints, in insertion order.
            for (Map<String, Object> row : db.query(SqlBuilder.table("example_user").where("age > ?", 18).orderBy("id").findAll())) {
                System.out.println(row);
            }
        }
    }
}
