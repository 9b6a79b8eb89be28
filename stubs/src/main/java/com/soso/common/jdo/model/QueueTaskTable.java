/*
 * Stand-in for the crawler platform's QueueTaskTable entity, which is not part of this project:
 * one stored queue task, kept serialized under its queue key.
 */
package com.soso.common.jdo.model;

import app.crawler.queue.Task;

import java.util.Date;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

@PersistenceCapable(detachable = "true")
public class QueueTaskTable {
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;
    private Date createDate;
    @Persistent(serialized = "true")
    private Task queueTask;
    private String queueName;
    private String queueKey;

    public Long getId() {
        return id;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Task getQueueTask() {
        return queueTask;
    }

    public void setQueueTask(Task queueTask) {
        this.queueTask = queueTask;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getQueueKey() {
        return queueKey;
    }

    public void setQueueKey(String queueKey) {
        this.queueKey = queueKey;
    }
}
