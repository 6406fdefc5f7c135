/*
 * Demo Spring setup: Example itself carries JbaConfig and scans the core package for JbaTemplate,
 * while dataSource() supplies connections. Person adds name and age to the base entity, PersonDao
 * is registered next to Example when dao() builds a context, and main runs inserts, an update,
 * paging, a delete and a count.
 */
package xin.xihc.jba.demo;

import java.util.Date;

import javax.sql.DataSource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import xin.xihc.jba.annotation.JbaConfig;
import xin.xihc.jba.core.PageInfo;

/**
 * 示例，数据库取自系统属性url、user、password
 */
@JbaConfig
@ComponentScan("xin.xihc.jba.core")
public class Example {

    @Bean
    public DataSource dataSource() {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive between the separate
        // connections this data source opens.
        return new DriverManagerDataSource(System.getProperty("url", "jdbc:h2:mem:jba;DB_CLOSE_DELAY=-1"),
                System.getProperty("user", "sa"), System.getProperty("password", ""));
    }

    public static class Person extends BaseModel {
        private String name;
        private Integer age;

        public Person() {
        }

        /**
         * Every Person built here carries the current time as createTime, which then also acts as
         * a query condition.
         */
        public Person(String id, String name, Integer age) {
            setId(id);
            setCreateTime(new Date());
            this.name = name;
            this.age = age;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Integer getAge() {
            return age;
        }

        public void setAge(Integer age) {
            this.age = age;
        }

        @Override
        public String toString() {
            return getId() + " " + name + " " + age;
        }
    }

    public static class PersonDao extends BaseDao<Person> {
    }

    /**
     * Each call starts a new context with a new PersonDao and JbaTemplate, while the in-memory
     * database keeps its rows.
     */
    static PersonDao dao() {
        return new AnnotationConfigApplicationContext(Example.class, PersonDao.class).getBean(PersonDao.class);
    }

    public static void main(String[] args) {
        PersonDao dao = dao();
        dao.add(new Person("1", "Tom", 20));
        dao.batchAdd(new Person[]{new Person("2", "Ann", 30), new Person("3", "Bob", 40)});
        dao.updateById(new Person("1", "Tom", 21));
        System.out.println("page 1: " + dao.page(new Person(), new PageInfo(1, 2), "id") + ", " + dao.findById("1"));
        dao.deleteById("2");
        // After deleting id 2, two rows remain; a null PageInfo lists them all.
        System.out.println("count: " + dao.count(new Person()) + ", all: " + dao.page(new Person(), null));
    }
}
