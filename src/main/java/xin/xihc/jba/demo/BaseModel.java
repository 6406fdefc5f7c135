/*
 * Base entity whose id and createTime every subclass inherits; JbaTemplate turns them into an id
 * PRIMARY KEY column and a create_time TIMESTAMP column.
 */
package xin.xihc.jba.demo;

import java.util.Date;

/**
 * 实体基类，id与createTime由调用者填写
 */
public class BaseModel {

    private String id;
    private Date createTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
