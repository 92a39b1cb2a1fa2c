/*
 * Presenter contract: subscribe receives a view of type E, and unsubscribe takes no view.
 */
package id.pribeza.android

interface BasePresenter<in E> {

    fun subscribe(view: E)

    fun unsubscribe()
}
