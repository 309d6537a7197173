// Stand-in for the IDE's icons: a blank CSS class icon.
package com.intellij.icons

import javax.swing.Icon
import javax.swing.ImageIcon

object AllIcons {
  object Xml {
    val Css_class: Icon = ImageIcon()
  }
}
