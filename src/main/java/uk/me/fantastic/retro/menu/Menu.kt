/*
 * A menu item pairs a label with an action and can be hidden; a Menu is just their list.
 */
package uk.me.fantastic.retro.menu

class MenuItem(val text: String, val action: () -> Unit) {
    var visible = true

    fun setHidden(hidden: Boolean) {
        visible = !hidden
    }
}

class Menu(vararg items: MenuItem) : ArrayList<MenuItem>(items.asList())
