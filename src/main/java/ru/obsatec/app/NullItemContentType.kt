/*
 * Content-type function that ignores its item and always returns null.
 */
package ru.obsatec.app

object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
