/*
 * single runs each command at once; pipelined defers commands until syncAndReturn.
 */
package kd.bos.cache.redis;

/**
 * Redis命令的执行模式
 */
public enum RedisMode {
    single,
    pipelined
}
