package app.ui

/** Receives the buttons of an ExitDialog: the exit dialog's Yes and No, or the other dialog's. */
interface DialogListener {
    fun onExitConfirmed()
    fun onDialogCancelled()
    fun onPlayAgain()
    fun onDialogDismissed()
}
