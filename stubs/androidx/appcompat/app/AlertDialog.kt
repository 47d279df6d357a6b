// Stand-in for androidx.appcompat's AlertDialog.Builder, which Maven here can't take in (see README):
// the members the app calls, handed on to the framework's android.app.AlertDialog.Builder.
package androidx.appcompat.app

import android.content.Context
import android.content.DialogInterface
import android.view.View

class AlertDialog private constructor() {

    class Builder(context: Context) {
        private val builder = android.app.AlertDialog.Builder(context)

        fun setTitle(title: CharSequence) = apply { builder.setTitle(title) }

        fun setMessage(message: CharSequence) = apply { builder.setMessage(message) }

        fun setView(view: View) = apply { builder.setView(view) }

        fun setCancelable(cancelable: Boolean) = apply { builder.setCancelable(cancelable) }

        fun setPositiveButton(text: CharSequence, listener: DialogInterface.OnClickListener?) =
            apply { builder.setPositiveButton(text, listener) }

        fun setNeutralButton(text: CharSequence, listener: DialogInterface.OnClickListener?) =
            apply { builder.setNeutralButton(text, listener) }

        fun setNegativeButton(text: CharSequence, listener: DialogInterface.OnClickListener?) =
            apply { builder.setNegativeButton(text, listener) }

        /**
         * Returns the framework android.app.AlertDialog, whereas appcompat's Builder returns
         * appcompat's own AlertDialog.
         */
        fun create(): android.app.AlertDialog = builder.create()

        fun show(): android.app.AlertDialog = builder.show()
    }
}
