/*
 * Runs Db and SqlBuilder against a live database reached through Example.Config's DataSource. The
 * Spring context is started once for the class and closed after the last test, and Db.use() picks
 * up the Db it registers. Before each test the table is dropped, recreated and refilled, so every
 * test starts with ids 1 to 4 holding ann 30, bob 40, dan 20 and eve 25, and tests can rely on
 * those ids and ages in any order. Most assertions read the rows back through the names helper or
 * through UserInfo, whose equals comes from @Data.
 */
package net.norvedor.sfdb;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The jobs against MariaDB, through Db.use() in the Spring context that the example sets up.
 */
class DbTest {

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class UserInfo {
        private static final long serialVersionUID = 1L;
        private Long id;
        private String userName;
        private Integer age;
    }

    @Data
    @Table("user_info")
    public static class Member {
        private Long id;
        @SqlBuilder.TableField("user_name")
        private String name;
        private Integer age;
    }

    static AnnotationConfigApplicationContext context;
    Db db;

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext(Example.Config.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * Dropping the table rather than deleting rows restarts AUTO_INCREMENT, so the four seed rows
     * always get ids 1 to 4.
     */
    @BeforeEach
    void table() {
        db = Db.use();
        db.execute("DROP TABLE IF EXISTS user_info");
        db.execute("CREATE TABLE user_info (id INT AUTO_INCREMENT PRIMARY KEY, user_name VARCHAR(50), age INT)");
        db.execute("INSERT INTO user_info (user_name, age) VALUES ('ann', 30), ('bob', 40), ('dan', 20), ('eve', 25)");
    }

    /**
     * Reduces query rows to their user_name values in row order, so assertions can compare plain
     * name lists.
     */
    private List<Object> names(List<Map<String, Object>> rows) {
        return rows.stream().map(row -> row.get("user_name")).collect(Collectors.toList());
    }

    /**
     * Db.use() with no argument takes the Db from the context; Db.use(other) works on a separately
     * built template, and getColumns lists columns in table order.
     */
    @Test
    void useGivesDbOnTheRegisteredOrTheGivenTemplate() {
        assertEquals(4L, Db.use().queryScalar(SqlBuilder.table("user_info").count(), Long.class));
        NamedParameterJdbcTemplate other = new NamedParameterJdbcTemplate(context.getBean(DataSource.class));
        assertEquals(List.of("id", "user_name", "age"), Db.use(other).getColumns("user_info"));
    }

    /**
     * Ids follow on from the four seed rows: fay 5, gus 6, hal 7, ivy and jon 8 and 9, kim and lee
     * 10 and 11, so the Member insert gets 12. insert returns rows affected and insertGetId the
     * generated key.
     */
    @Test
    void insertMapsEntitiesAndLists() {
        long id = db.insertGetId("user_info", Map.of("user_name", "fay", "age", 33));
        assertEquals(5, id);
        assertEquals(6, db.insertGetId(new UserInfo(null, "gus", 50)));
        assertEquals(1, db.insert(new UserInfo(null, "hal", 51)));
        assertEquals(2, db.insert("user_info", List.of(Map.of("user_name", "ivy", "age", 1), Map.of("user_name", "jon", "age", 2))));
        assertEquals(2, db.insert(UserInfo.class, List.of(new UserInfo(null, "kim", 3), new UserInfo(null, "lee", 4))));
        assertEquals(List.of("fay", "gus", "hal", "ivy", "jon", "kim", "lee"),
                names(db.query(SqlBuilder.table("user_info").where("id >= ?", 5).orderBy("id").findAll())));
        assertEquals(new UserInfo(6L, "gus", 50), db.queryObject(SqlBuilder.table(UserInfo.class).where("id = ?", 6).findOne(), UserInfo.class));
        // Only age is set, so name and id stay null and the insert still yields a new key.
        Member member = new Member();
        member.setAge(60);
        assertEquals(12, db.insertGetId(member));
    }

    /**
     * Each where group is bracketed and keeps its own values, so the two groups of ? values do not
     * overwrite each other; ann is the only row meeting both.
     */
    @Test
    void selectConditions() {
        // two groups in one query keep their values apart
        assertEquals(List.of("ann"), names(db.query(SqlBuilder.table("user_info")
                .where(q -> q.where("age = ?", 30).orWhere("age = ?", 40))
                .where(q -> q.where("user_name = ?", "ann").orWhere("user_name = ?", "zzz")).findAll())));
        // age > 20 and not ann leaves bob 40 and eve 25; the OR group age > 99 adds nothing. Named
        // :min and positional ? values mix in one query.
        assertEquals(List.of("bob", "eve"), names(db.query(SqlBuilder.table("user_info")
                .where("age > :min", Map.of("min", 20)).where("user_name <> ?", "ann")
                .orWhere(q -> q.where(UserInfo::getAge, ">", 99)).orderBy("user_name").findAll())));
        // Member::getName resolves to user_name through @TableField, so the matches are bob and
        // dan.
        assertEquals(List.of("bob", "dan"), names(db.query(SqlBuilder.table(Member.class)
                .where(Member::getName, "bob").orWhere(Member::getName, "=", "dan").orderBy(UserInfo::getUserName, true).findAll())));
        assertEquals(List.of("eve"), names(db.query(SqlBuilder.table("user_info").where(new UserInfo(null, "eve", 25)).findAll())));
        assertEquals(List.of("eve"), names(db.query(SqlBuilder.table("user_info").where("user_name = ? AND age = ?", "eve", 25).findAll())));
        // Ages 20 and 30 give dan and ann, the name list keeps both, and ordering by id yields ann
        // then dan; int arrays and Lists are both accepted.
        assertEquals(List.of("ann", "dan"), names(db.query(SqlBuilder.table("user_info")
                .whereIn("age", new int[]{20, 30}).whereIn(UserInfo::getUserName, List.of("ann", "dan", "eve")).orderBy("id").findAll())));
        // An empty IN list returns no rows instead of an SQL error.
        assertEquals(List.of(), db.query(SqlBuilder.table("user_info").whereIn("age", List.of()).findAll()));
    }

    /**
     * The joined alias older is bob, age 40, so rows younger than 40 and older than 20 remain: ann
     * 30 and eve 25, ordered by age as eve then ann.
     */
    @Test
    void selectJoinsGroupsAndRendering() {
        assertEquals(List.of("eve", "ann"), names(db.query(SqlBuilder.table("user_info").field("user_info.user_name")
                .join("user_info AS older", "older.age > user_info.age AND older.user_name = ?", "bob")
                .where("user_info.age > ?", 20).orderBy("user_info.age").findAll())));
        // Counts older rows aged under 35 per user: dan has ann and eve, eve has ann, ann and bob
        // have none, so only ann and bob pass HAVING count 0.
        assertEquals(List.of("ann", "bob"), names(db.query(SqlBuilder.table("user_info").field("user_info.user_name")
                .leftJoin("user_info AS older", "older.age > user_info.age AND older.age < ?", 35)
                .groupBy("user_info.user_name").having("COUNT(older.id) = :n", Map.of("n", 0))
                .orderBy("user_info.user_name").findAll())));
        // Ordered by age the rows are dan, eve, ann, bob; page 2 of size 3 skips three rows and
        // leaves bob alone.
        List<UserInfo> page = db.query(SqlBuilder.table("user_info").orderBy("age")
                .limit(Pagination.builder().page(2).limit(3).build()).findAll(), UserInfo.class);
        assertEquals(List.of(new UserInfo(2L, "bob", 40)), page);
        // By age descending the order is bob, ann, eve, dan; skipping one and taking two gives ann
        // and eve.
        assertEquals(List.of("ann", "eve"), names(db.query(SqlBuilder.table("user_info").orderBy("age DESC").offset(1).limit(2).findAll())));
        assertEquals("dan", db.queryMap(SqlBuilder.table("user_info").orderBy("age").findOne()).get("user_name"));
        // findOne with no match gives null from both queryMap and queryObject rather than
        // throwing.
        assertNull(db.queryMap(SqlBuilder.table("user_info").where("age > ?", 99).findOne()));
        assertNull(db.queryObject(SqlBuilder.table("user_info").where("age > ?", 99).findOne(), UserInfo.class));
    }

    /**
     * Ages of at least 25 are ann 30, bob 40 and eve 25: count 3, sum 95, average 95/3, max 40,
     * min 25. The same builder is reused for each aggregate.
     */
    @Test
    void aggregates() {
        SqlBuilder adults = SqlBuilder.table("user_info").where("age >= ?", 25);
        assertEquals(3L, db.queryScalar(adults.count(), Long.class));
        assertEquals(4L, db.queryScalar(SqlBuilder.table("user_info").count("id"), Long.class));
        assertEquals(95L, db.queryScalar(adults.sum("age"), Long.class));
        // compareTo ignores scale, so the average matches however many decimals the database
        // returns.
        assertEquals(0, new BigDecimal("31.6667").compareTo(db.queryScalar(adults.avg("age"), BigDecimal.class)));
        assertEquals(40, db.queryScalar(adults.max("age"), Integer.class));
        assertEquals(25, db.queryScalar(adults.min("age"), Integer.class));
    }

    /**
     * ann becomes 31, dan and eve (under 30) become 18, and bob drops by 2 to 38 while being
     * renamed rob, giving 31, 38, 18, 18 by id.
     */
    @Test
    void updateAndIncrement() {
        assertEquals(1, db.execute(SqlBuilder.table("user_info").where("user_name = ?", "ann").update(Map.of("age", 31))));
        assertEquals(2, db.execute(SqlBuilder.table("user_info").where("age < ?", 30).update(new UserInfo(null, null, 18))));
        assertEquals(1, db.execute(SqlBuilder.table("user_info").where("user_name = ?", "bob")
                .increment(Map.of("age", -2), Map.of("user_name", "rob"))));
        assertEquals(List.of(31, 38, 18, 18), db.query("SELECT age FROM user_info ORDER BY id").stream()
                .map(row -> row.get("age")).collect(Collectors.toList()));
        assertEquals("rob", db.queryScalar("SELECT user_name FROM user_info WHERE id = :id", Map.of("id", 2), String.class));
    }

    /**
     * dan 20 and eve 25 are under 30, so two rows go and ann and bob remain.
     */
    @Test
    void delete() {
        assertEquals(2, db.execute(SqlBuilder.table("user_info").where("age < ?", 30).delete()));
        assertEquals(List.of("ann", "bob"), names(db.query("SELECT user_name FROM user_info ORDER BY id")));
    }

    /**
     * dan is set to 21 and eve to 26, so the IN list 21, 26 selects both, and only dan is under
     * 25.
     */
    @Test
    void rawSql() {
        assertEquals(1, db.execute("UPDATE user_info SET age = 21 WHERE user_name = 'dan'"));
        assertEquals(1, db.execute("UPDATE user_info SET age = :age WHERE user_name = :name", Map.of("age", 26, "name", "eve")));
        assertEquals(List.of("dan", "eve"), names(db.query("SELECT user_name FROM user_info WHERE age IN (:ages) ORDER BY id",
                Map.of("ages", List.of(21, 26)))));
        assertEquals(4, db.query("SELECT * FROM user_info", UserInfo.class).size());
        assertEquals(List.of(new UserInfo(3L, "dan", 21)), db.query("SELECT * FROM user_info WHERE age < :age", Map.of("age", 25), UserInfo.class));
        assertEquals(new UserInfo(1L, "ann", 30), db.queryObject("SELECT * FROM user_info WHERE id = :id", Map.of("id", 1), UserInfo.class));
        assertEquals(40, db.queryMap("SELECT age FROM user_info WHERE user_name = :name", Map.of("name", "bob")).get("age"));
    }

    /**
     * Four matching rows with a chunk size of 3 reach the handler as one batch of 3 and one of 1,
     * in id order.
     */
    @Test
    void chunkHandsAllRowsNAtATime() {
        List<Integer> sizes = new ArrayList<>();
        List<String> names = new ArrayList<>();
        db.chunk(SqlBuilder.table("user_info").where("age > ?", 0).orderBy("id"), 3, UserInfo.class,
                (Db.HandleChunk<UserInfo>) list -> {
                    sizes.add(list.size());
                    list.forEach(user -> names.add(user.getUserName()));
                });
        assertEquals(List.of(3, 1), sizes);
        assertEquals(List.of("ann", "bob", "dan", "eve"), names);
    }

    /**
     * showSql is set through a static method, so the finally block switches it off and restores
     * System.out, so later tests neither print nor write into this buffer.
     */
    @Test
    void showSqlPrintsTheStatementAndItsValuesInColour() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Db.setShowSql(true);
            db.query(SqlBuilder.table("user_info").where("user_name = ?", "ann").findAll());
        } finally {
            Db.setShowSql(false);
            System.setOut(out);
        }
        // The statement prints in bold green and its values in bold yellow, using ANSI escape
        // codes; the ? becomes the named placeholder :#0. Line separators are normalised so the
        // check holds on any platform.
        assertEquals("\033[32;1mSELECT * FROM `user_info` WHERE user_name = :#0\033[0m\n\033[33;1m{#0=ann}\033[0m\n",
                printed.toString().replace(System.lineSeparator(), "\n"));
    }
}
