package com.LorsaTec.Memory;

/**
 * 查询结果数据类
 */
public record SaveItem(String time, String player, String message, String reply, String affinity) {
}
