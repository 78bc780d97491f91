/*
 * Declares an empty final class with no fields or methods.
 */
package jp.co.draratro.promobile.zero.common.data.classes;

public final class EmptyDataHolder {
}
