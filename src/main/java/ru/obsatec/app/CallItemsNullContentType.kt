/*
 * Content-type function that returns null for any item given.
 */
package ru.obsatec.app

object CallItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
