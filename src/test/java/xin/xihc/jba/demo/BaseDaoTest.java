/*
 * Exercises PersonDao against the database set up by Example, each test starting from a table
 * holding only Tom (id 1, age 20). The assertions rely on null fields being left out of generated
 * WHERE and SET clauses, so an empty probe matches every row.
 */
package xin.xihc.jba.demo;

import static java.util.Collections.singletonMap;
import static org.junit.Assert.*;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import xin.xihc.jba.core.PageInfo;
import xin.xihc.jba.demo.Example.Person;
import xin.xihc.jba.demo.Example.PersonDao;

public class BaseDaoTest {

    private final PersonDao dao = Example.dao();

    @Before
    public void clean() {
        // An empty Person has no conditions, so this clears the whole table before re-adding Tom.
        dao.delete(new Person());
        dao.add(new Person("1", "Tom", 20));
    }

    @Test
    public void addAndFindById() {
        assertTrue(dao.add(new Person("2", "Ann", 30)));
        assertEquals("Ann", dao.findById("2").getName());
        assertEquals("2", dao.findById("2", BaseModel.class).getId());
        assertNull(dao.findById("9"));
        assertNull(dao.findById(null));
    }

    @Test
    public void batchAddAndPage() {
        Person[] persons = new Person[120];
        for (int i = 0; i < persons.length; i++) {
            persons[i] = new Person("p" + i, "n", i);
            persons[i].setCreateTime(new Date(1000L * i));
        }
        dao.batchAdd(persons);
        // The assertion expects newest-first order by createTime: Tom (current time) is row 0,
        // then p119 downward, so offset 50 lands on p70.
        List<Person> page = dao.page(new Person(), new PageInfo(2, 50));
        assertEquals("p70", page.get(0).getId());
        assertEquals(50, page.size());
        // 120 batch rows plus Tom; a null PageInfo returns all of them.
        assertEquals(121, dao.page(new Person(), BaseModel.class, null).size());
    }

    @Test
    public void updateByIdAndBatchUpdate() {
        // The null name is left out of SET, so Tom keeps his name; the two batch maps then add 1
        // and 2, taking age 21 to 24.
        assertTrue(dao.updateById(new Person("1", null, 21)));
        dao.batchUpdate("UPDATE person SET age = age + :add", new Map[]{singletonMap("add", 1), singletonMap("add", 2)});
        assertEquals("Tom", dao.findById("1").getName());
        assertEquals(24, (int) dao.findById("1").getAge());
    }

    @Test
    public void deleteCountAndExists() {
        Person probe = new Person("2", "Ann", 30);
        dao.add(probe);
        probe.setAge(20);
        // With age 20 no stored row matches all non-null fields, including the createTime the
        // constructor set.
        assertFalse(dao.exists(probe));
        probe.setAge(null);
        assertEquals(1, dao.count(probe));
        assertTrue(dao.delete(probe));
        assertTrue(dao.deleteById("1"));
        assertFalse(dao.exists(new Person()));
    }

    @Test
    public void updateModeAddsMissingColumn() {
        // One dummy parameter map makes the DDL run exactly once.
        dao.batchUpdate("ALTER TABLE person DROP COLUMN age", new Map[]{singletonMap("", "")});
        // A fresh context brings a new JbaTemplate with an empty table cache, so its first use
        // re-inspects person and, when the mode includes UPDATE, adds age back.
        PersonDao fresh = Example.dao();
        fresh.add(new Person("2", "Ann", 30));
        assertEquals(30, (int) fresh.findById("2").getAge());
    }
}
