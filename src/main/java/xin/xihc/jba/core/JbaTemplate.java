/*
 * Maps plain bean objects to SQL through a NamedParameterJdbcTemplate. Writable bean properties
 * become snake_case columns, and the simple class name becomes the table. Each operation turns the
 * model's non-null properties into named parameters via values(), and pairs() builds either the
 * SET list or the AND-joined WHERE clause from them, so null fields are left out of both. table()
 * resolves each class's table once per instance and, on that first use, may create the table or
 * add missing columns according to the JbaConfig mode. Every generated statement passes through
 * log() before it runs.
 */
package xin.xihc.jba.core;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.stereotype.Component;

import xin.xihc.jba.annotation.JbaConfig;
import xin.xihc.jba.annotation.JbaConfig.DealMode;

/**
 * 表名为类名，列名为属性名，均为小写下划线形式；条件为非null的属性，以AND连接
 */
@Component
public class JbaTemplate {

    private static final Logger logger = LoggerFactory.getLogger(JbaTemplate.class);

    /**
     * Java property types mapped to column types for generated DDL; any type not listed, String
     * included, falls back to VARCHAR(255) in definition().
     */
    private static final Map<Class<?>, String> TYPES = new HashMap<>();

    static {
        TYPES.put(Integer.class, "INT");
        TYPES.put(Long.class, "BIGINT");
        TYPES.put(Double.class, "DOUBLE PRECISION");
        TYPES.put(BigDecimal.class, "DECIMAL(19,4)");
        TYPES.put(Boolean.class, "BOOLEAN");
        TYPES.put(Date.class, "TIMESTAMP");
    }

    private final NamedParameterJdbcTemplate template;

    private final JbaConfig config;

    /**
     * Class to table-name cache filled by table() under its lock; it lives in this instance, so a
     * new JbaTemplate repeats the create/alter step for each class.
     */
    private final Map<Class<?>, String> tables = new HashMap<>();

    public JbaTemplate(DataSource dataSource, ApplicationContext context) {
        template = new NamedParameterJdbcTemplate(dataSource);
        // Takes JbaConfig from the first bean carrying it; with none, a synthesized instance
        // supplies the annotation's default attribute values.
        String[] names = context.getBeanNamesForAnnotation(JbaConfig.class);
        config = names.length > 0 ? context.findAnnotationOnBean(names[0], JbaConfig.class)
                : AnnotationUtils.synthesizeAnnotation(JbaConfig.class);
    }

    /**
     * Goes through the batch path with a one-element array; any non-zero count counts as success,
     * including the JDBC code -2 for success without a row count.
     */
    public boolean insertModel(Object model) {
        return insertModels(new Object[]{model})[0] != 0;
    }

    /**
     * The INSERT lists every writable property of the first element's class, so all models must
     * share it; createBatch reads each bean directly, so null properties are bound as NULL rather
     * than skipped.
     */
    public int[] insertModels(Object[] models) {
        return template.batchUpdate(insertSql(models[0].getClass()), SqlParameterSourceUtils.createBatch(models));
    }

    /**
     * Only non-null properties enter SET, and keyField is excluded there but still bound for
     * WHERE; a model with id "1", age 21 and null name sets age and create_time only, leaving name
     * untouched.
     */
    public boolean updateModel(Object model, String keyField) {
        MapSqlParameterSource values = values(model);
        return template.update(log("UPDATE " + table(model.getClass()) + " SET " + pairs(values, keyField, ", ")
                + " WHERE " + column(keyField) + " = :" + keyField), values) > 0;
    }

    /**
     * Runs the caller's SQL once per map, each map binding its own named parameters; the result
     * has one count per map.
     */
    public int[] batchUpdate(String sql, Map<String, ?>[] params) {
        return template.batchUpdate(log(sql), params);
    }

    /**
     * Takes the first row of the unpaged list, or null when nothing matches; clazz may differ from
     * the model's class because rows are mapped by property name.
     */
    public <E> E queryModelOne(Object model, Class<E> clazz) {
        return queryModelList(model, clazz, null).stream().findFirst().orElse(null);
    }

    public <E> List<E> queryModelList(Object model, Class<E> clazz, PageInfo pageInfo, String... orderBy) {
        MapSqlParameterSource values = values(model);
        String sql = "SELECT *" + from(model, values) + (orderBy.length > 0 ? " ORDER BY " : "")
                + String.join(", ", orderBy);
        // pageNum is 1-based, so page 2 of size 50 gives OFFSET (2 - 1) * 50 = 50.
        if (pageInfo != null) {
            sql += " LIMIT :jbaLimit OFFSET :jbaOffset";
            // These parameters are added after from() has built the WHERE, so they never become
            // conditions.
            values.addValue("jbaLimit", pageInfo.getPageSize())
                    .addValue("jbaOffset", (pageInfo.getPageNum() - 1) * pageInfo.getPageSize());
        }
        // BeanPropertyRowMapper matches underscored columns back to camelCase properties of clazz.
        return template.query(log(sql), values, BeanPropertyRowMapper.newInstance(clazz));
    }

    /**
     * A model with every property null has no WHERE and counts the whole table.
     */
    public int queryCount(Object model) {
        MapSqlParameterSource values = values(model);
        return template.queryForObject(log("SELECT COUNT(*)" + from(model, values)), values, Integer.class);
    }

    /**
     * An all-null model has no WHERE and deletes every row of the table.
     */
    public boolean deleteModel(Object model) {
        MapSqlParameterSource values = values(model);
        return template.update(log("DELETE" + from(model, values)), values) > 0;
    }

    /**
     * Property names are bound as :name while their joined list is converted to columns in one
     * pass, e.g. createTime becomes column create_time bound as :createTime; table() runs first
     * and may create the table.
     */
    private String insertSql(Class<?> clazz) {
        List<String> names = names(clazz);
        return log("INSERT INTO " + table(clazz) + " (" + column(String.join(", ", names)) + ") VALUES (:"
                + String.join(", :", names) + ")");
    }

    /**
     * The same values must later be passed as parameters, since the WHERE refers to their names;
     * an empty map yields no WHERE clause.
     */
    private String from(Object model, MapSqlParameterSource values) {
        String where = pairs(values, null, " AND ");
        return " FROM " + table(model.getClass()) + (where.isEmpty() ? "" : " WHERE " + where);
    }

    /**
     * Keeps writable properties whose current value is non-null, keyed by property name so keys
     * double as parameter names; the filter also keeps Collectors.toMap from receiving null
     * values.
     */
    private MapSqlParameterSource values(Object model) {
        BeanPropertySqlParameterSource bean = new BeanPropertySqlParameterSource(model);
        return new MapSqlParameterSource(names(model.getClass()).stream().filter(name -> bean.getValue(name) != null)
                .collect(Collectors.toMap(name -> name, bean::getValue)));
    }

    /**
     * Only properties with a setter count, so getClass is skipped while inherited properties such
     * as id and createTime are included.
     */
    private static List<String> names(Class<?> clazz) {
        return Arrays.stream(BeanUtils.getPropertyDescriptors(clazz)).filter(pd -> pd.getWriteMethod() != null)
                .map(pd -> pd.getName()).collect(Collectors.toList());
    }

    /**
     * Each name becomes column = :name; skip drops the update key, and a null skip drops nothing.
     */
    private static String pairs(MapSqlParameterSource values, String skip, String separator) {
        return Arrays.stream(values.getParameterNames()).filter(name -> !name.equals(skip))
                .map(name -> column(name) + " = :" + name).collect(Collectors.joining(separator));
    }

    /**
     * Inserts an underscore before a capital that follows a lowercase letter or digit, then
     * lowercases: createTime gives create_time, Person gives person, URL stays url.
     */
    private static String column(String name) {
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    /** 第一次使用时按mode处理表 */
    private synchronized String table(Class<?> clazz) {
        // computeIfAbsent under the instance lock makes the DDL run once per class, even when
        // first calls race.
        return tables.computeIfAbsent(clazz, key -> {
            String table = column(clazz.getSimpleName());
            DealMode mode = config.mode();
            // IF NOT EXISTS leaves an existing table as it is, so columns added to the class later
            // are only handled by the UPDATE branch.
            if (mode == DealMode.CREATE || mode == DealMode.ALL) {
                template.getJdbcTemplate().execute(log("CREATE TABLE IF NOT EXISTS " + table + " (" + names(clazz)
                        .stream().map(name -> definition(clazz, name)).collect(Collectors.joining(", ")) + ")"));
            }
            if (mode == DealMode.UPDATE || mode == DealMode.ALL) {
                // WHERE 1 = 0 returns no rows but still yields the table's column metadata;
                // properties whose column is absent, compared case-insensitively, are added one
                // ALTER at a time.
                String[] existing = template.getJdbcTemplate().queryForRowSet(log("SELECT * FROM " + table
                        + " WHERE 1 = 0")).getMetaData().getColumnNames();
                names(clazz).stream().filter(name -> Arrays.stream(existing).noneMatch(column(name)::equalsIgnoreCase))
                        .forEach(name -> template.getJdbcTemplate().execute(log("ALTER TABLE " + table + " ADD "
                                + definition(clazz, name))));
            }
            return table;
        });
    }

    /**
     * Type is looked up by the property's declared class, so primitives such as int fall to
     * VARCHAR(255); only a property named exactly id becomes PRIMARY KEY.
     */
    private static String definition(Class<?> clazz, String name) {
        return column(name) + " " + TYPES.getOrDefault(BeanUtils.findPropertyType(name, clazz), "VARCHAR(255)")
                + ("id".equals(name) ? " PRIMARY KEY" : "");
    }

    /**
     * Returns sql unchanged so callers can wrap it inline; it is logged only when the config's
     * debugger flag is set.
     */
    private String log(String sql) {
        if (config.debugger()) {
            logger.info(sql);
        }
        return sql;
    }
}
