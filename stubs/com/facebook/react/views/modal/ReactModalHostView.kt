// Stand-in for the host (React Native): the view of a <Modal>, whose content shows in its own dialog.
package com.facebook.react.views.modal

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup

class ReactModalHostView(context: Context) : ViewGroup(context) {
  /** The dialog that shows the modal's content, while the modal is visible. */
  var dialog: Dialog? = null

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
}
