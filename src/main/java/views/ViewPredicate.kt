/*
 * Tests whether a view is an instance of any configured class.
 */
package views

import android.view.View

interface ViewPredicate {
    fun matchesAnyClass(view: View): Boolean
}
