// Stand-in for DiscreteScrollView (com.yarolegovich.discretescrollview) because it is not served here.
// Changes an item by its position: 0 is centred, -1 / 1 one item width to the left / right.
package com.yarolegovich.discretescrollview.transform

import android.view.View

interface DiscreteScrollItemTransformer {
    fun transformItem(item: View, position: Float)
}
