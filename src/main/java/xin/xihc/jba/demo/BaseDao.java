package xin.xihc.jba.demo;

import java.lang.reflect.ParameterizedType;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import xin.xihc.jba.core.JbaTemplate;
import xin.xihc.jba.core.PageInfo;

/**
 * 简单的映射Dao类，不建议直接使用。
 *
 * 实体类型取自子类声明的泛型参数，需编写子类继承BaseDao。
 *
 * @param <T> 对应实体类
 */
public class BaseDao<T extends BaseModel> {

    @Autowired
    @Qualifier("jbaTemplate")
    protected JbaTemplate jbaTemplate;

    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Runs during construction, before jbaTemplate is injected, so it may only use the runtime
     * class.
     */
    protected Class<T> tClass = getTClass();

    @SuppressWarnings("unchecked")
    private Class<T> getTClass() {
        // The direct superclass must be BaseDao with a concrete type argument, for example `class
        // UserDao extends BaseDao<User>`. A raw BaseDao, or a subclass of such a DAO, fails this
        // cast and the DAO cannot be created.
        return (Class<T>) ((ParameterizedType)
                getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
    }

    /**
     * 添加一条数据
     *
     * @param record 数据
     * @return 是否成功
     */
    public boolean add(T record) {
        Objects.requireNonNull(record, "record is null");
        return jbaTemplate.insertModel(record);
    }

    /**
     * 添加多条数据
     *
     * @param records 数据，不能为null，可以为空数组
     */
    public void batchAdd(T[] records) {
        Objects.requireNonNull(records, "records is null");
        if (records.length < 1) {
            return;
        }
        // Inserts at most 50 rows per call. For example, 120 records give calls of 50, 50 and 20.
        List<T> batch = new LinkedList<>();
        for (T record : records) {
            batch.add(record);
            if (batch.size() >= 50) {
                jbaTemplate.insertModels(batch.toArray());
                batch.clear();
            }
        }
        // Flushes the remainder that did not fill a batch of 50.
        if (batch.size() > 0) {
            jbaTemplate.insertModels(batch.toArray());
        }
    }

    /**
     * 根据ID更新一条数据
     *
     * @param record 数据，不能为空，ID不能为空
     * @return 是否成功
     */
    public boolean updateById(T record) {
        Objects.requireNonNull(record, "record is null");
        Objects.requireNonNull(record.getId(), "no id");
        // Rows are matched on the "id" column.
        return jbaTemplate.updateModel(record, "id");
    }

    /**
     * 同sql的批量更新数据
     *
     * @param sql        带命名参数(:name)的sql
     * @param params     map数组，包含多组命名参数及值
     */
    public void batchUpdate(String sql, Map<String, ?>[] params) {
        jbaTemplate.batchUpdate(sql, params);
    }

    /**
     * 根据ID查询一条数据
     *
     * @param id 主键
     * @return 查询结果
     */
    public T findById(String id) {
        return findById(id, tClass);
    }

    /**
     * 根据ID查询一条数据
     *
     * @param id    主键
     * @param clazz 实体类
     * @param <E>   mapper
     * @return 查询结果
     */
    public <E> E findById(String id, Class<E> clazz) {
        if (id == null) {
            return null;
        }
        try {
            // Builds a probe of T with only the id set. T needs a public no-arg constructor. Any
            // failure, including in the query, is logged and gives null, so null means either not
            // found or failed.
            T t = tClass.newInstance();
            t.setId(id);
            return jbaTemplate.queryModelOne(t, clazz);
        } catch (Exception e) {
            logger.error("findById():", e);
            return null;
        }
    }

    /**
     * 根据ID删除一条数据，会直接从数据库删除。
     *
     * 【禁止滥用！】
     *
     * @param id 主键，为null时返回false
     * @return 是否成功
     */
    public boolean deleteById(String id) {
        if (id == null) {
            return false;
        }
        try {
            // Failures in creating the probe or in delete() are logged and reported as false.
            T t = tClass.newInstance();
            t.setId(id);
            return delete(t);
        } catch (Exception e) {
            logger.error("deleteById():", e);
            return false;
        }
    }

    /**
     * 根据实体删除一条数据，会直接从数据库删除。
     *
     * 【禁止滥用！】
     *
     * @param record 数据，不能为null
     * @return 是否成功
     */
    public boolean delete(T record) {
        return jbaTemplate.deleteModel(record);
    }

    /**
     * 查询数据列表
     *
     * @param record    查询条件
     * @param pageInfo  分页信息，可空
     * @param orderBy   排序字段，可空，默认create_time降序
     * @return 查询结果
     */
    public List<T> page(T record, PageInfo pageInfo, String... orderBy) {
        Objects.requireNonNull(record, "record is null");
        // With no orderBy given, sorts by create_time, newest first. Passing an explicit null
        // array throws here.
        if (orderBy.length < 1) {
            orderBy = new String[1];
            orderBy[0] = "create_time DESC";
        }
        return jbaTemplate.queryModelList(record, tClass, pageInfo, orderBy);
    }

    /**
     * 查询数据列表
     *
     * @param record    查询条件
     * @param clazz     实体类
     * @param pageInfo  分页信息，可空
     * @param orderBy   排序字段，可空，默认create_time降序
     * @return 查询结果
     */
    public <E> List<E> page(T record, Class<E> clazz, PageInfo pageInfo, String... orderBy) {
        Objects.requireNonNull(record, "record is null");
        if (orderBy.length < 1) {
            orderBy = new String[1];
            orderBy[0] = "create_time DESC";
        }
        return jbaTemplate.queryModelList(record, clazz, pageInfo, orderBy);
    }

    /**
     * 根据实体查询数量
     *
     * @param record 查询条件
     * @return 数量
     */
    public int count(T record) {
        Objects.requireNonNull(record, "record is null");
        return jbaTemplate.queryCount(record);
    }

    /**
     * 查询满足条件的数据是否存在
     *
     * @param record    查询条件
     *
     * @return  是否存在
     */
    public boolean exists(T record) {
        Objects.requireNonNull(record, "record is null");
        return count(record) > 0;
    }
}
