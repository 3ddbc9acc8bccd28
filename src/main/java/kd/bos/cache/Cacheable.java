/*
 * Lets a caller queue cache commands in pipelined mode, then collect every reply at once.
 */
package kd.bos.cache;

import java.util.List;

/**
 * 缓存的执行模式：逐条执行或批量(pipeline)执行
 */
public interface Cacheable {

    void pipelinedMode();

    void singleMode();

    /**
     * 发送批量命令并按顺序返回各命令的结果
     */
    List<Object> syncAndReturn();
}
