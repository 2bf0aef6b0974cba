/*
 * Content-type function that returns null for every item.
 */
package ru.obsatec.app

internal object DefaultContentType : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
