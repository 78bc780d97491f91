/*
 * Enumerates three kinds, FILE, MEMORY and SESSION, with no further data.
 */
package jp.co.draratro.promobile.zero.common.data.classes;

/**
 *  file/memory/session
 */
public enum Type {
    FILE,

    MEMORY,

    SESSION
}
