package com.belveren.kidsmathpuzzle

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A number, tile or answer slot of the puzzle. An answer slot remembers the value entered and
 * whether it was graded correct, which locks it.
 */
class MyTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    var bHasValue = false
    var bCorrectAnswer = false
    var iValueEntered = 0

    /** Empties the slot for the next puzzle, unlocking it. */
    fun clear() {
        text = ""
        iValueEntered = 0
        bHasValue = false
        bCorrectAnswer = false
    }
}
