package com.velrevan.qhweishi.entity;

/**
 * A downloaded history video file. VideoFileLab keeps a list of them; no caller reads or writes
 * any of its values, so it has none.
 */
public class VideoFile {
}
