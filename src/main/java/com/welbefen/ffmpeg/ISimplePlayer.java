package com.welbefen.ffmpeg;

/**
 * 视频播放器接口（GLFrameRenderer 的回调对象，来电界面传入 null）
 */
public interface ISimplePlayer {
}
