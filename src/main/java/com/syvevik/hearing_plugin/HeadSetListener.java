package com.syvevik.hearing_plugin;

/**
 * Callbacks for headset connect and disconnect events.
 */
public interface HeadSetListener {
    //耳机已连接
    void connected();
    //耳机断开连接
    void disconnected();
}
